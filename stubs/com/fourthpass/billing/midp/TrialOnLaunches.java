/*
 * Stand-in for the trial SDK, which no registry serves. It only counts launches: each call of
 * expirationOnLaunches is one launch, kept in a record store of its own, and after TRIAL_LAUNCHES
 * of them the trial is over. It knows of no purchase, so it always answers unpaid.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TrialOnLaunches
{
    public static final String STORE_NAME = "TrialOnLaunches";
    public static final int TRIAL_LAUNCHES = 5;

    /**
     * Counts this launch and returns true once the trial's launches are spent, after showing a
     * screen that says so; the caller must then not show the game.
     */
    public static boolean expirationOnLaunches(MIDlet midlet)
    {
        int launches = TRIAL_LAUNCHES + 1;
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            int counted = 1;
            if (store.getNumRecords() == 0)
            {
                store.addRecord(new byte[] {1}, 0, 1);
            }
            else
            {
                counted = (store.getRecord(1)[0] & 0xFF) + 1;
                if (counted <= TRIAL_LAUNCHES) store.setRecord(1, new byte[] {(byte) counted}, 0, 1);
            }
            store.closeRecordStore();
            // Taken only once the launch is recorded, so a failure on the way keeps the default.
            launches = counted;
        }
        catch (RecordStoreException e)
        {
            // A store that cannot be read or written counts as a spent trial.
        }
        if (launches <= TRIAL_LAUNCHES) return false;

        Form form = new Form("试用结束");
        form.append("试用次数已用完, 游戏无法继续。");
        Display.getDisplay(midlet).setCurrent(form);
        return true;
    }

    /**
     * The SDK's acknowledgement that the check passed; the launch is already counted, so there is
     * nothing left to record here.
     */
    public static void aptxsCheckedExpiration()
    {
    }
}
