/*
 * Models one battlefield unit whose update call runs a state machine over action: a timed turn
 * (1), idle or standby (2, 7), movement along pathfinder waypoints (3, 5, 8, 100) and attack (4,
 * 6). Orders come through setNextAction, which stores pendingAction and raises actionPending;
 * update consumes that flag on its next call and either switches action at once or first runs a
 * turn delay via startMove. getStat scales per-team base values from game.getUnitStat by terrain,
 * action, fortification and level in fixed point. When a target dies, clearTargetsOf remaps target
 * indices and recycleUnits respawns an enemy or compacts the shared array, while draw renders the
 * sprite, labels and bars.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite
{
	/**
	 * Tick counter and limit for the turn delay of action 1; startMove resets the counter to 0,
	 * update fires the pending action when the two become equal, and draw shows them as a progress
	 * bar.
	 */
	public int frameCounter = -1;
	public int frameLimit = -1;
	/**
	 * While blinking, draw flips blinkOn whenever frameCount is a multiple of 5 and shows the icon
	 * only in the on phase.
	 */
	public boolean blinking;
	public boolean blinkOn;
	public AnimatedSprite sprite;
	public AnimatedSprite appearance;
	/**
	 * Ring of cell indices filled by pathFinder.findPath and read backward by popNextWaypoint;
	 * pathState[0] is the count still unread and pathState[2] the read position.
	 */
	public int[] waypoints = new int[30];
	public int[] pathState = new int[3];

	/**
	 * -2 (set by clearPath) makes the next movement tick call findPath; otherwise it holds
	 * findPath's result, and 0 and -1 are handled differently on arrival.
	 */
	public int pathStatus = -1;
	/**
	 * -1 means no waypoint is loaded; -99 marks that targetX/targetY were set to the final
	 * destination itself.
	 */
	public int nextStep = -1;
	/**
	 * Pixel center of the current waypoint cell; destX/destY hold the final goal from
	 * setDestination.
	 */
	public int targetX = -1;
	public int targetY = -1;
	public int destX = -1;
	public int destY = -1;
	public boolean leader;
	public int action;
	public int pendingAction = -1;
	public boolean actionPending;
	/**
	 * Facing codes 100 to 103 from getDirection, or -1; newFacing is the facing a pending turn
	 * will apply.
	 */
	public byte facing;
	public byte newFacing;
	public byte stance;
	public boolean fortified;
	public boolean retreating;
	public boolean respawnable;
	public int health;
	public byte tier;
	public byte team;
	public byte faction;
	public int maxHealth;
	public int level;
	public int expProgress;
	public byte baseSpeed;
	public int healthBarMax;

	/**
	 * Index into the hostile array (game.enemies for faction 2, game.units otherwise), or -1;
	 * clearTargetsOf keeps it in step when that array is compacted.
	 */
	public int targetUnit = -1;
	/**
	 * Computed only for faction 1 units, by detectEnemies; attackers of both sides read it when
	 * deciding whether to chase.
	 */
	public boolean enemyNear;
	public boolean showStats;

	/**
	 * Both grow by 10 whenever frameCount is a multiple of 300 and drop to 30 on respawn;
	 * chooseTarget mode 1 uses them as search radii.
	 */
	public int attackRange = 50;
	public int visionRange = 50;	

	public Unit(GameCanvas gameCanvas, FrameSet frameSet, int width, int height) {
		super(gameCanvas, frameSet, width, height);
	}

	/**
	 * Only records the order; how it is applied depends on the action update finds on its next
	 * call.
	 */
	public final void setNextAction(byte nextAction) {
		pendingAction = nextAction;
		actionPending = true;
	}

	/**
	 * -2 forces a fresh search on the next movement tick, and -1 drops the loaded waypoint.
	 */
	private void clearPath() {
		pathStatus = -2;
		nextStep = -1;
	}

	/**
	 * Column is index mod cols and row is index div cols, each mapped to its cell center; with
	 * cols 10 and cellSize 16, index 23 gives column 3, row 2, target (56, 40).
	 */
	private void updateTarget() {
		nextStep = popNextWaypoint();
		targetX = nextStep % pathFinder.cols * pathFinder.cellSize + (pathFinder.cellSize >> 1);
		targetY = nextStep / pathFinder.cols * pathFinder.cellSize + (pathFinder.cellSize >> 1);
	}

	/**
	 * Slot 1 becomes 4 as soon as any enemy center lies within this unit's stat 4 radius;
	 * otherwise it is 0 when fortified or a copy of slot 0.
	 */
	private void updateStatusIcon() {
		int attackRadius = getStat((byte) 4);

		int i;
		Unit u;

		for (i = 0; i < game.enemies.length; i++) {
			u = game.enemies[i];

			if (GameUtils.getDistance(u.getCenterX(), u.getCenterY(), getCenterX(), getCenterY()) <= attackRadius) {
				sprite.sequence[1] = 4;
				return;
			}
		}

		if (fortified) sprite.sequence[1] = 0;
		else sprite.sequence[1] = sprite.sequence[0];
	}

	/**
	 * Uses each player unit's own stat 4 radius, so enemyNear means this unit stands inside some
	 * player unit's range.
	 */
	private void detectEnemies() {
		int range;

		for (int i = 0; i < game.units.length; i++) {
			Unit u = game.units[i];
			range = u.getStat((byte) 4);

			if (GameUtils.getDistance(u.getCenterX(), u.getCenterY(), getCenterX(), getCenterY()) <= range) {
				enemyNear = true;
				return;
			}
		}

		enemyNear = false;
	}

	/**
	 * Attack minus defense, times one plus attacker health div 100, clamped to 20..2000; attack
	 * 30, defense 25, health 250 gives 5 * 3 = 15, raised to 20, and a negative difference also
	 * ends at 20.
	 */
	private static int computeDamage(Unit attacker, Unit target) {
		int damage = (attacker.getStat((byte) 2) - target.getStat((byte) 3)) * ((attacker.health / 100) + 1);

		if (damage < 20) damage = 20;
		else if (damage > 2000) damage = 2000;

		return damage;
	}

	/**
	 * The action is always stored, but only faction 2 swaps the sprite sequence; values without a
	 * case, such as 1 or 100, keep the current one.
	 */
	private void setAction(int type) {
		action = type;

		if (faction == 2) {
			switch (type) {
				case 2:
					sprite.setSequence(GameCanvas.holdSequence);
					break;

				case 3:
					sprite.setSequence(GameCanvas.marchSequence);
					break;

				case 4:
					sprite.setSequence(GameCanvas.attackSequence);
					break;

				case 5:
					sprite.setSequence(GameCanvas.rushSequence);
					break;

				case 6:
					sprite.setSequence(GameCanvas.chargeSequence);
					break;

				case 7:
					sprite.setSequence(GameCanvas.standbySequence);
					break;

				case 8:
					sprite.setSequence(GameCanvas.guardSequence);
					break;
			}
		}
	}

	/**
	 * Effect 8 for tiers 0 and 1, 13 for tier 2, placed at the target's bottom center; other tiers
	 * get none.
	 */
	private void playDeathEffect(Unit target) {
		switch (target.tier) {
			case 0:
			case 1:
				game.addEffect(target.getCenterX(), target.posY + target.height, 8);
				break;

			case 2:
				game.addEffect(target.getCenterX(), target.posY + target.height, 13);
				break;
		}
	} 

	private void gainExperience() {
		// The factor grows by 5 per level of the killing unit, and only faction 2 kills award
		// experience, to every player unit.
		int factor = 50 + (level * 5);
		// About 70% and 15% of factor; level 2 gives factor 60, self 42, each ally 8.
		int selfExp = (factor * 717) >> 10;
		int allyExp = (factor * 307) >> 10 >> 1;
		Unit obj;

		if (faction == 2) {
			for (int i = 0; i < game.units.length; i++) {
				if ((obj = game.units[i]) != this) obj.expProgress += allyExp;
				else obj.expProgress += selfExp;

				// Each unit's threshold uses its own level (level 2 needs 62); progress resets to
				// 0, so surplus is dropped and at most one level is gained per kill.
				if (obj.expProgress >= 50 + (obj.level * 6)) {
					obj.level += 1;
					obj.expProgress = 0;
				}
			}
		}
	}

	/**
	 * Faction 2 only, and only when frameCount is a multiple of 3: flag 1 tiles heal 3, flag 0
	 * tiles heal 5, both capped at maxHealth, and a tile with both flags applies both.
	 */
	private void regenerate() {
		if (faction == 2) {
			if (tileMap.hasFlag(getCenterX(), getCenterY(), 1) && health < health + ((maxHealth - health) >> 1) && GameCanvas.frameCount % 3 == 0) {
				health = Math.min(health + 3, maxHealth);
			}

			if (tileMap.hasFlag(getCenterX(), getCenterY(), 0) && health < health + ((maxHealth - health) >> 1) && GameCanvas.frameCount % 3 == 0) {
				health = Math.min(health + 5, maxHealth);
			}
		}
	}

	public final void update() {
		// Applies to every unit, before the action switch.
		if (GameCanvas.frameCount % 300 == 0) {
			attackRange += 10;
			visionRange += 10;
		}

		// Three statements share this line: detectEnemies runs for faction 1 only, regenerate for
		// all, and updateStatusIcon for faction 2 only.
		if (faction == 1) detectEnemies(); regenerate(); if (faction == 2) updateStatusIcon();

		// The center is taken once before any movement, so this tick's distances and facings use
		// the starting position.
		int cx = getCenterX();
		int cy = getCenterY();

		switch (action) {
			case 1:
				// When the delay ends the turn is applied first; move orders then clear the path
				// so the search starts from here, while attack orders keep it.
				if (++frameCounter == frameLimit) {
					if (facing != newFacing) setDirection(newFacing);

					switch (pendingAction) {
						case 3:
						case 5:
						case 8:
							setAction(pendingAction);
							clearPath();
							break;

						case 4:
						case 6:
							setAction(pendingAction);
							break;
					}

					pendingAction = -1;
				}
				break;

			case 2:
			case 7:
				// A pending stop applies at once, a move goes through startMove's turn delay, and
				// an attack turns first only if the facing differs.
				if (actionPending) {
					actionPending = false;

					switch (pendingAction) {
						case 2:
						case 7:
							setAction(pendingAction);
							pendingAction = -1;
							break;

						case 3:
						case 5:
						case 8:
							startMove();
							break;

						case 4:
						case 6:
							newFacing = getDirection(cx, cy, destX, destY);

							if (facing != newFacing) {
								// Turning before an attack costs only stat 7, while startMove can
								// add stat 8.
								frameLimit = computeDelay(getStat((byte) 7));
								frameCounter = 0;
								action = 1;
							}
							else {
								setAction(pendingAction);
								pendingAction = -1;
							}
							break;
					}
				}
				else if (action == 2) {
					if (faction == 1) chooseTarget(1);
					else chooseTarget(0);
				}
				break;

			case 3:
				case 5:
				case 8:
				case 100:
				int speed = getStat((byte) 1);
				int dist;
				int ratioY;
				int ratioX;
				byte direction;

				if (!actionPending) {
					// The tick ends right after findPath, so movement starts on the next call.
					if (pathStatus < -1) {
						pathStatus = pathFinder.findPath(cx, cy, destX, destY, waypoints, pathState, tier);
						return;
					}
					else if (nextStep == -1) {
						// One waypoint left with status 0 sends the unit straight to destX/destY
						// and marks nextStep -99; otherwise the next waypoint is popped. The unit
						// does not move on this tick.
						if (pathStatus == 0 && pathState[0] == 1) {
							pathState[0] = 0;
							targetX = destX;
							targetY = destY;
							nextStep = -99;
							return;
						}
						else {
							updateTarget();
							return;
						}
					}

					dist = GameUtils.getDistance(cx, cy, targetX, targetY);

					// Arrival is when the target is closer than one step; a finished path snaps
					// the center onto the destination and goes idle.
					if (dist < speed) {
						if (pathStatus == 0 && pathState[0] == 0) {
							posX = destX - (width >> 1);
							posY = destY - (height >> 1);
							setAction(2);
							clearPath();
							return;
						}
						else if (pathStatus == 0 && pathState[0] == 1) {
							pathState[0] = 0;
							targetX = destX;
							targetY = destY;
						}
						else {
							// Status -1 with no waypoints left clears the path, which triggers a
							// new search next tick; any other case pops the next waypoint and
							// keeps moving.
							if (pathStatus == -1 && pathState[0] == 0) {
								clearPath();
								return;
							}
							else {
								updateTarget();
							}
						}
					}

					// Each axis step is speed * ratio >> 10, and any nonzero step under one pixel
					// rounds up to 1; speed 3 with ratio 300 gives 900, raised to 1, and ratio 700
					// gives 2100 >> 10 = 2.
					ratioY = GameUtils.getRatio(cx, cy, targetX, targetY, 1);
					ratioX = GameUtils.getRatio(cx, cy, targetX, targetY, 2);
					direction = GameUtils.getDirection(cx, cy, targetX, targetY);
					int addOnX = speed * ratioX;
					int addOnY = speed * ratioY;

					if (addOnX != 0 && addOnX < 1024) addOnX = 1;
					else addOnX >>= 10;

					if (addOnY != 0 && addOnY < 1024) addOnY = 1;
					else addOnY >>= 10;

					// The code 20 to 23 picks the sign of each axis step; any other value leaves
					// the position unchanged.
					switch (direction) {
						case 20:
							posX += addOnX;
							posY -= addOnY;
							break;

						case 21:
							posX -= addOnX;
							posY -= addOnY;
							break;

						case 22:
							posX -= addOnX;
							posY += addOnY;
							break;

						case 23:
							posX += addOnX;
							posY += addOnY;
							break;
					}

					// Action 100 is a chase that restores the stored attack once within 8 plus
					// half the width plus stat 6 of the target point; the tick ends here for
					// action 100 either way.
					if (action == 100) {
						if (GameUtils.getDistance(destX, destY, getCenterX(), getCenterY()) <= 8 + (width >> 1) + getStat((byte) 6)) action = pendingAction; return;
					}

					// Action 8 looks for a target after every step, and each moving action ends
					// its tick on this line.
					if (action == 8) chooseTarget(0); return;
				}
				else {
					// Move orders arriving mid-move clear the path and face the new destination at
					// once, with no turn delay.
					actionPending = false;

					switch (pendingAction) {
						case 2:
						case 7:
							setAction(pendingAction);
							pendingAction = -1;
							break;

						case 3:
						case 5:
						case 8:
							clearPath();
							setAction(pendingAction);
							pendingAction = -1;
							setDirection(getDirection(getCenterX(), getCenterY(), destX, destY));
							break;

						case 4:
						case 6:
							setAction(pendingAction);
							pendingAction = -1;
							setDirection(getDirection(getCenterX(), getCenterY(), destX, destY));
							break;
					}
				}
				break;

			case 4:
			case 6:
				if (!actionPending) {
					Unit[] hostile;

					if (faction == 2) hostile = game.enemies;
					else hostile = game.units;

					// Guards against an index left stale by array changes; an empty array also
					// fails here and sends the unit idle.
					if (targetUnit >= 0 && targetUnit < hostile.length && hostile.length > 0) {
						Unit target = hostile[targetUnit];
						// Damage lands only on frames whose count is a multiple of this period, in
						// frameScale units.
						int attackPeriod = game.getUnitStat(team, tier, 5) * GameCanvas.frameScale;
						int damage = computeDamage(this, target);
						int targetCenterX = target.getCenterX();
						int targetCenterY = target.getCenterY();

						// In reach when the center distance is at most both half widths plus stat
						// 6.
						if (GameUtils.getDistance(targetCenterX, targetCenterY, cx, cy) <= (target.width >> 1) + (width >> 1) + getStat((byte) 6)) {
							if (GameCanvas.frameCount % attackPeriod == 0) {
								if (tier == 1) {
									/* Ranged damage is carried by the projectile */
								}
								else if (tier == 0 && target.tier == 1 || tier == 2 && target.tier == 0) {
									target.health -= (damage * 1178) >> 10;
								}
								else {
									target.health -= damage;
								}

								// gainExperience runs before any array is changed, so it still
								// sees the killer's own array as it was.
								if (target.health <= 0) {
									gainExperience();
									// Target indices are remapped before recycleUnits compacts the
									// array, so both see the same indexing; a respawn keeps it.
									clearTargetsOf(faction, targetUnit);
									recycleUnits(target.faction);
									playDeathEffect(target);
								}
								else {
									// A surviving target gets a projectile carrying the damage
									// from tier 1 units, typed 1 for faction 2 and 2 otherwise;
									// other tiers show hit effect 14 just below its center.
									if (tier == 1) {
										if (faction == 2) {
											game.addProjectile(cx, cy, targetCenterX, targetCenterY, 1, damage);
										}
										else {
											game.addProjectile(cx, cy, targetCenterX, targetCenterY, 2, damage);
										}
									}
									else {
										game.addEffect(target.getCenterX(), target.getCenterY() + 8, 14);
									}
								}
							}
						}
						else {
							// Stance 3 never chases; it drops the target and idles.
							if (stance == 3) {
								setAction(2);
								targetUnit = -1;
								pendingAction = -1;
							}
							else {
								// Chasing depends on the flag of the faction 1 unit of the pair:
								// the target's flag for faction 2, the unit's own for faction 1.
								if (faction == 2) {
									if (target.enemyNear) {
										pendingAction = action;
										// The attack is saved in pendingAction so the chase can
										// resume it, and clearPath forces a search to the target's
										// current center.
										action = 100;
										setDestination(targetCenterX, targetCenterY);
										clearPath();
									}
									else {
										setAction(2);
										targetUnit = -1;
										pendingAction = -1;
									}
								}
								else {
									if (enemyNear) {
										pendingAction = action;
										action = 100;
										setDestination(targetCenterX, targetCenterY);
										clearPath();
									}
									else {
										setAction(2);
										targetUnit = -1;
										pendingAction = -1;
									}
								}
							}
						}
					}
					else {
						targetUnit = -1;
						setAction(2);
						pendingAction = -1;
					}
				}
				else {
					actionPending = false;

					switch (pendingAction) {
						case 2:
						case 7:
							setAction(pendingAction);
							targetUnit = -1;
							pendingAction = -1;
							break;

						case 3:
						case 5:
						case 8:
							// Move orders are not started here: the unit goes idle with
							// actionPending re-raised, so the idle branch runs startMove next tick
							// with pendingAction intact.
							targetUnit = -1;
							action = 2;
							actionPending = true;
							break;

						case 4:
						case 6:
							setAction(pendingAction);
							pendingAction = -1;
							break;
					}
				}
				break;
		}
	}

	/**
	 * members is the dying unit's own array. For faction 1 while loadStep is above 0, one charge
	 * is spent and the first dead respawnable enemy is revived in place, returning without
	 * compaction.
	 */
	private void recycleUnits(byte deadFaction) {
		Unit[] members;
		int deadIndex = 0;

		if (deadFaction == 2) members = game.units;
		else members = game.enemies;

		if (deadFaction == 1 && game.loadStep > 0) {
			game.loadStep--;

			for (int i = 0; i < members.length; i++) {
				if (members[i].health <= 0 && members[i].respawnable) {
					while (true) {
						// Keeps drawing random points until none lies within twice a player unit's
						// stat 4 radius of any player unit.
						int rX = GameUtils.randomInt(10, tileMap.getWidth(tileMap.specialIndex) - 30);
						int rY = GameUtils.randomInt(10, tileMap.getHeight(tileMap.specialIndex) - 30);
						boolean proceed = true;

						for (int i2 = 0; i2 < game.units.length; i2++) {
							if (GameUtils.getDistance(rX, rY, game.units[i2].getCenterX(), game.units[i2].getCenterY()) <= game.units[i2].getStat((byte) 4) * 2) {
								proceed = false;
								break;
							}
						}

						if (proceed) {
							members[i].setPosition(rX, rY);
							members[i].setDirection((byte) 101);
							members[i].attackRange = 30;
							members[i].visionRange = 30;
							members[i].health = GameUtils.randomInt(2000, 3000);
							return;
						}
					}
				}
			}
		}

		// Sized for exactly one removal; deadIndex ends at the last dead slot found.
		Unit[] survivors = new Unit[members.length - 1];

		for (int i = 0, counter = 0; i < members.length; i++) {
			if (members[i].health > 0) {
				survivors[counter] = members[i];
				counter++;
			}
			else {
				deadIndex = i;
			}
			
			// A dying player unit's level is stored by tier: tier 2 in slot 0, tier 0 in slot
			// 1, tier 1 in slot 2.
			if (members[i].health <= 0 && deadFaction == 2) {
				if (members[i].tier == 2) {
					game.defaultLevels[0] = members[i].level;
				}
				else if (members[i].tier == 0) {
					game.defaultLevels[1] = members[i].level;
				}
				else if (members[i].tier == 1) {
					game.defaultLevels[2] = members[i].level;
				}
			}
		}

		// selectedUnit is cleared if it was the dead unit or none remain, and shifted down if it
		// came after it, so it still names the same unit.
		if (deadFaction == 2) {
			game.units = survivors;

			if (game.units.length == 0) {
				game.selectedUnit = -1;
			}
			else {
				if (game.selectedUnit == deadIndex) {
					game.selectedUnit = -1;
				}
				else if (game.selectedUnit > deadIndex) {
					game.selectedUnit--;
				}
			}
		}
		else {
			game.enemies = survivors;
		}
	}

	/**
	 * Only the killer's side holds indices into the changed array: attackers aimed at the dead
	 * slot go idle and higher indices shift down, except when that enemy is about to be respawned
	 * in place and keeps its slot.
	 */
	private void clearTargetsOf(byte attackerFaction, int deadIndex) {
		Unit[] attackers;

		if (attackerFaction == 2) {
			attackers = game.units;
		}
		else {
			attackers = game.enemies;
		}

		for (int i = 0; i < attackers.length; i++) {
			Unit r = attackers[i];

			if (r.targetUnit != -1) {
				if (r.targetUnit == deadIndex) {
					r.targetUnit = -1;
					r.setAction(2);
					r.pendingAction = -1;
				}
				else if (r.targetUnit > deadIndex && !(attackerFaction == 2 && game.loadStep > 0 && game.enemies[deadIndex].respawnable)) {
					r.targetUnit--;
				}
			}
		}
	}

	/**
	 * Mode 0 attacks the first hostile within stat 5, else the first hostile aimed at this unit.
	 * Mode 1 retaliates, then defends any ally within attackRange that is targeted, then picks
	 * within visionRange the hostile with the lowest stat 3, keeping the earlier index on ties.
	 */
	private void chooseTarget(int modeID) {
		Unit[] hostile;
		Unit[] ally;
		Unit m;

		if (faction == 2) {
			hostile = game.enemies;
			ally = game.units;
		}
		else {
			hostile = game.units;
			ally = game.enemies;
		}

		switch (modeID) {
			case 0:
				for (int i = 0; i < hostile.length; i++) {
					Unit h = hostile[i];

					if (GameUtils.getDistance(h.getCenterX(), h.getCenterY(), getCenterX(), getCenterY()) <= getStat((byte) 5)) {
						setNextAction((byte) 4);
						targetUnit = i;
						return;
					}
				}

				for (int i = 0; i < hostile.length; i++) {
					m = hostile[i];

					// A hostile's targetUnit indexes its own hostile array, which is this unit's
					// ally array, so the match finds hostiles aimed at this unit.
					if (m.targetUnit != -1 && ally[m.targetUnit] == this) {
						setNextAction((byte) 4);
						targetUnit = i;
						return;
					}
				}
				break;

			case 1:
				for (int i = 0; i < hostile.length; i++) {
					m = hostile[i];

					if (m.targetUnit != -1 && ally[m.targetUnit] == this) {
						setNextAction((byte) 4);
						targetUnit = i;
						return;
					}
				}

				for (int k = 0; k < ally.length; k++) {
					Unit a = ally[k];

					if (GameUtils.getDistance(a.getCenterX(), a.getCenterY(), getCenterX(), getCenterY()) < attackRange) {
						for (int j = 0; j < hostile.length; j++) {
							m = hostile[j];

							if (m.targetUnit == k) {
								// Stance 3 attacks from where it stands; other stances march
								// toward the attacker with action 8, starting the turn delay
								// immediately.
								if (stance == 3) {
									setNextAction((byte) 4);
									targetUnit = j;
								}
								else {
									setNextAction((byte) 8);
									setDestination(m.getCenterX(), m.getCenterY());
									startMove();
								}

								return;
							}
						}
					}
				}

				int newTarget = -1;

				for (int j = 0; j < hostile.length; j++) {
					m = hostile[j];

					if (GameUtils.getDistance(m.getCenterX(), m.getCenterY(), getCenterX(), getCenterY()) < visionRange) {
						if (newTarget == -1) {
							newTarget = j;
						}
						else {
							if (m.getStat((byte) 3) < hostile[newTarget].getStat((byte) 3)) {
								newTarget = j;
							}
						}
					}
				}

				if (newTarget != -1) {
					if (stance == 3) {
						setNextAction((byte) 4);
						targetUnit = newTarget;
					}
					else {
						setNextAction((byte) 8);
						setDestination(hostile[newTarget].getCenterX(), hostile[newTarget].getCenterY());
						startMove();
					}
				}
				break;
		}
	}

	/**
	 * A turn costs stat 7 plus stat 8; stat 8 is nonzero only while idle with pendingAction 3.
	 * Base 10, frameScale 2 and level 0 give 10240 + 10240 = 20480, which is 20 frames, against 10
	 * without the turn.
	 */
	private void startMove() {
		newFacing = getDirection(getCenterX(), getCenterY(), destX, destY);

		if (facing != newFacing) {
			frameLimit = computeDelay(getStat((byte) 7) + getStat((byte) 8));
		}
		else {
			frameLimit = computeDelay(getStat((byte) 7));
		}

		frameCounter = 0;
		action = 1;
	}

	public final void setDestination(int x, int y) {
		destX = x;
		destY = y;
	}

	private int popNextWaypoint() {
		// Reads at pathState[2] and steps backward, wrapping from 0 to the last slot; returns -1
		// once the count reaches 0.
		if (pathState[0] == 0) return -1;

		int pathRead = waypoints[pathState[2]];

		pathState[0]--;

		if (--pathState[2] < 0) {
			pathState[2] = waypoints.length - 1;
		}

		return pathRead;
	}

	public final int getCenterX() {
		return posX + (width >> 1);
	}

	public final int getCenterY() {
		return posY + (height >> 1);
	}

	// Converts a fixed-point delay (10 fractional bits) to frames, at least 5
	private static int computeDelay(int delay) {
		// Example: 10240 gives 10 frames, and anything below 5120 gives 5.
		if (delay < 1024 * 5) {
			return 5;
		}

		return delay >> 10;
	}

	public final int getStat(byte statNum) {
		// Terrain factors come from the tile under the unit's center; a factor of 0 counts as 1.0.
		int tile = tileMap.getTileValue(getCenterX(), getCenterY(), tileMap.specialIndex);
		short terrainFactor = -1;

		// Coefficients are fixed-point values where 1024 means 1.0
		switch (statNum) {
			case 1:
				switch (tier) {
					case 0:
						terrainFactor = tileMap.getGridInfo(tile, 4);
						break;

					case 1:
						terrainFactor = tileMap.getGridInfo(tile, 7);
						break;

					case 2:
						terrainFactor = tileMap.getGridInfo(tile, 10);
						break;
				}

				int actionCoefficient;

				switch (action) {
					case 5:
						actionCoefficient = 1434;
						break;

					case 8:
						actionCoefficient = 819;
						break;

					default:
						actionCoefficient = 1024;
						break;
				}

				int fortifyCoefficient;

				if (fortified) fortifyCoefficient = 512;
				else fortifyCoefficient = 1024;

				int results;

				// Example: baseSpeed 4 with action 5 gives 5736 >> 10 = 5, and fortification
				// halves that to 2; the result is never below 1.
				if (terrainFactor == 0) {
					results = (baseSpeed * actionCoefficient) >> 10;
					results = results * fortifyCoefficient >> 10;
				}
				else {
					results = (baseSpeed * terrainFactor) >> 10;
					results = (results * actionCoefficient) >> 10;
					results = results * fortifyCoefficient >> 10;
				}

				if (results <= 0) results = 1;
				return results;

			case 2:
				int attack = game.getUnitStat(team, tier, 0);

				switch (tier) {
					case 0:
						terrainFactor = tileMap.getGridInfo(tile, 2);
						break;

					case 1:
						terrainFactor = tileMap.getGridInfo(tile, 5);
						break;

					case 2:
						terrainFactor = tileMap.getGridInfo(tile, 8);
						break;
				}

				if (terrainFactor == 0) terrainFactor = 1024;
				switch (action) {
					case 6:
						actionCoefficient = 1331;
						break;

					default:
						actionCoefficient = 1024;
						break;
				}

				if (fortified) fortifyCoefficient = 717;
				else fortifyCoefficient = 1024;

				// Each level adds 20/1024 of the base; attack 100 at level 5 gains 10000 >> 10 =
				// 9, giving 109.
				attack = attack + (attack * 20 * level >> 10);
				attack = (attack * terrainFactor) >> 10;
				attack = (attack * actionCoefficient) >> 10;
				attack = attack * fortifyCoefficient >> 10;

				return attack;

			case 3:
				int defense = game.getUnitStat(team, tier, 1);

				switch (tier) {
					case 0:
						terrainFactor = tileMap.getGridInfo(tile, 3);
						break;

					case 1:
						terrainFactor = tileMap.getGridInfo(tile, 6);
						break;

					case 2:
						terrainFactor = tileMap.getGridInfo(tile, 9);
						break;
				}

				if (terrainFactor == 0) terrainFactor = 1024;

				switch (action) {
					case 6:
						actionCoefficient = 819;
						break;

					default:
						actionCoefficient = 1024;
						break;
				}

				if (fortified) fortifyCoefficient = 1331;
				else fortifyCoefficient = 1024;

				results = defense + (defense * 20 * level >> 10);
				results = (results * terrainFactor) >> 10;
				results = (results * actionCoefficient) >> 10;
				results = results * fortifyCoefficient >> 10;

				// Tiles with map flag 0 add 20 when the stage's column 6 is 0 for faction 2 or 1
				// for faction 1.
				if (game.map.hasFlag(getCenterX(), getCenterY(), 0)) {
					if (game.stageInfo[game.stage - 1][6] == 0 && faction == 2 || 
						game.stageInfo[game.stage - 1][6] == 1 && faction == 1) {
							return results + 20;
					}
					return results;
				}

				return results;

			case 4:
				int range = game.getUnitStat(team, tier, 8);
				// Range uses terrain column 0 for every tier, and action 5 cuts it to 819/1024.
				terrainFactor = tileMap.getGridInfo(tile, 0);

				if (terrainFactor == 0) terrainFactor = 1024;
				switch (action) {
					case 5:
						actionCoefficient = 819;
						break;

					default:
						actionCoefficient = 1024;
						break;
				}

				results = (range * terrainFactor) >> 10;
				results = (results * actionCoefficient) >> 10;
				return results;

			case 5:     			
				return game.getUnitStat(team, tier, 9);

			case 6:
				return game.getUnitStat(team, tier, 4);

			case 7:
			case 8:
				// Delay in 10-bit fixed point: team 1 pays one extra base unit, and each level
				// removes 204 (about 0.2 frame). Base 10, frameScale 2 and level 0 give 20480;
				// stat 7 halves this to 10240, which computeDelay turns into 10 frames.
				if (team == 1) results = (game.getUnitStat(team, tier, 7) + 1) * GameCanvas.frameScale << 10;
				else results = game.getUnitStat(team, tier, 7) * GameCanvas.frameScale << 10;

				results -= 204 * level;
				int delay = 0;

				if (statNum == 7) {
					delay = results >> 1;
				}
				else if (statNum == 8 && action == 2) {
					switch (pendingAction) {
						case 3:
							delay = results >> 1;
							break;
					}
				}

				return delay;
		}

		// Unknown stat numbers yield 1.
		return 1;
	}

	/**
	 * Tiers map facings 100 to 103 onto animations 0 to 3, 4 to 7 and 9 to 12; any other code
	 * updates facing but leaves the animation.
	 */
	public final void setDirection(byte direction) {
		facing = direction;

		switch (tier) {
			case 0:
				switch (direction) {
					case 100:
						setAnimation(1, 0); break;

					case 101:
						setAnimation(0, 0); break;

					case 102:
						setAnimation(2, 0); break;

					case 103:
						setAnimation(3, 0); break;
				}
				break;

			case 1:
				switch (direction) {
					case 100:
						setAnimation(5, 0); break;

					case 101:
						setAnimation(4, 0); break;

					case 102:
						setAnimation(6, 0); break;

					case 103:
						setAnimation(7, 0); break;
				}
				break;

			case 2:
				switch (direction) {
					case 100:
						setAnimation(10, 0); break;

					case 101:
						setAnimation(9, 0); break;

					case 102:
						setAnimation(11, 0); break;

					case 103:
						setAnimation(12, 0); break;
				}
				break;
		}
	}

	/**
	 * A vertical ratio up to 707 picks by the x sign (103 for 20 and 23, 102 for 21 and 22); a
	 * larger one picks by the y sign (100 for 20 and 21, 101 for 22 and 23); -1 passes through.
	 */
	private static byte getDirection(int fromX, int fromY, int toX, int toY) {
		byte dir = GameUtils.getDirection(fromX, fromY, toX, toY);
		int ratioY = GameUtils.getRatio(fromX, fromY, toX, toY, 1);

		if (dir == -1) return -1;

		switch (dir) {
			case 20:
				if (ratioY <= 707) return 103;
				return 100;

			case 21:
				if (ratioY <= 707) return 102;
				return 100;

			case 22:
				if (ratioY <= 707) return 102;
				return 101;

			case 23:
				if (ratioY <= 707) return 103;
				return 101;
		}

		return -1;
	}

	public final void draw(Graphics g) {
		int borderColor = 0x010828;
		int bgColor = 0x5A1288;
		// Map coordinates become screen coordinates by subtracting the map offset; the clip is
		// then restored to the full 176 by 204 area, and again after each icon.
		int drawX = posX - game.mapOffsetX;
		int drawY = posY - game.mapOffsetY;
		draw(drawX, drawY, g);

		g.setClip(0, 0, 176, 204);

		// Attack sits left, defense right and level centered below; shown values are base stat
		// plus level, not getStat.
		if (showStats) {
			int statTextWidth = g.getFont().stringWidth("99");
			int statTextHeight = g.getFont().getHeight();
			int sideIconY = drawY + ((height - game.spriteData0[23][3] - 2 - statTextHeight) >> 1);
			int levelIconX = drawX + (width >> 1) - ((game.spriteData0[23][2] + 2 + statTextWidth) >> 1);
			short baseAttack = game.getUnitStat(team, tier, 0);
			short baseDefense = game.getUnitStat(team, tier, 1);
			int shownAttack = baseAttack + level;
			int shownDefense = baseDefense + level;
			g.setColor(borderColor);

			GameUtils.drawImageWithBounds(g, game.uiImage, drawX - 1 - game.spriteData0[23][2] - 2, sideIconY, game.spriteData0[23]);
			g.setClip(0, 0, 176, 204);
			g.drawString(Integer.toString(shownAttack), drawX - 1 - statTextWidth, sideIconY + game.spriteData0[23][3] + 2, Graphics.TOP | Graphics.LEFT);

			GameUtils.drawImageWithBounds(g, game.uiImage, drawX + width + 1, sideIconY, game.spriteData0[24]);
			g.setClip(0, 0, 176, 204);
			g.drawString(Integer.toString(shownDefense), drawX + width + 1, sideIconY + game.spriteData0[24][3] + 2, Graphics.TOP | Graphics.LEFT);

			GameUtils.drawImageWithBounds(g, game.uiImage, levelIconX, drawY + height + 1, game.spriteData0[25]);
			g.setClip(0, 0, 176, 204);
			g.drawString(Integer.toString(level), levelIconX + game.spriteData0[25][2] + 2, drawY + height + 1, Graphics.TOP | Graphics.LEFT);
		}

		// The icon sits 11 pixels left of center and 8 above the top.
		int iconX = drawX + (width >> 1) - 11;
		int iconY = drawY - 8;

		if (blinking) {
			if (GameCanvas.frameCount % 5 == 0) {
				blinkOn = !blinkOn;
			}

			if (blinkOn) {
				GameUtils.drawImageWithBounds(g, game.uiImage, iconX, iconY, game.spriteData0[appearance.sequence[0]]);
			}
		}
		else {
			GameUtils.drawImageWithBounds(g, game.uiImage, iconX, iconY, game.spriteData0[appearance.sequence[0]]);
		}

		int barX = drawX + (width >> 1) - 2;
		int barY = drawY - 7;
		int fillColor;

		// Color is chosen by thirds of healthBarMax with integer division, each faction using its
		// own three colors; with 3000, health above 2000 takes the first color and above 1000 the
		// second.
		if (faction == 2) { 
			if (health > healthBarMax / 3 * 2) {
				fillColor = 0x00FF00;
			}
			else if (health > healthBarMax / 3) {
				fillColor = 0xFFFF00;
			}
			else {     			
				fillColor = 0xFF0000;
			}
		}
		else {
			if (health > healthBarMax / 3 * 2) {
				fillColor = 0x2EC4DA;
			}
			else if (health > healthBarMax / 3) {
				fillColor = 0x7C2EFC;
			}
			else {
				fillColor = 0xBB1650;
			}
		}

		GameUtils.drawHealthBar(g, borderColor, bgColor, fillColor, barX, barY, 13, 6, healthBarMax, health);

		// During a turn delay a bar below the unit shows frameCounter out of frameLimit.
		if (action == 1) {
			fillColor = 0x7DE528;
			GameUtils.drawHealthBar(g, borderColor, bgColor, fillColor, drawX + (width >> 1) - 12, drawY + height + 1, 24, 3, frameLimit, frameCounter);
		}
	}
}
