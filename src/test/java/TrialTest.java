/*
 * Uses up a five-launch trial with file-backed record stores, then checks that the sixth launch
 * shows something other than the game.
 */
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Job 1, its other side: record stores kept in files (under a home of this test's own), five
 * launches show the game, and the sixth shows the trial's end instead.
 */
public class TrialTest
{
    @Test
    public void theGameIsNotShownOnceTheTrialIsSpent() throws Exception
    {
        // A new temporary home starts the stores empty, so counts from earlier runs never carry
        // over.
        System.setProperty("user.home", Files.createTempDirectory("trial").toString());
        for (int i = 0; i < 5; i++) Phone.launch("file");
        Headless.main(new String[] {"--rms", "file", "MainMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (!(Phone.display().getCurrent() instanceof Form) && System.currentTimeMillis() < end) Thread.sleep(20);
        // The extra pause lets a later screen replace the Form before the check.
        Thread.sleep(500);
        Object current = Phone.display().getCurrent();
        // Passes only if a screen is shown and it is not GameCanvas.
        assertFalse(current == null || current.getClass().getName().equals("GameCanvas"));
    }
}
