/*
 * Keeps the player's position, facing, health and shield, and drives them through a small state
 * machine that advances one frame at a time. The input methods (startForward, startBackward, the
 * two turns, the two strafes and fire) act only from state 0. Each one calls setState, and then
 * every update call takes one animation step: it moves posX/posY by a third of a tile or turns dir
 * by one of 32 steps. tryMove reads GameCanvas.map and GameCanvas.enemies to decide whether a tile
 * can be entered, and it also commits the move by applying pickups, triggering stage or sub-state
 * changes and setting tileX/tileY before any animation runs. fire searches the same enemies array
 * along dir, and render draws the current weapon image according to state.
 */
import javax.microedition.lcdui.Graphics;

public final class Tank {
    /**
     * Fixed-point position in which one tile spans 30000 units. placeAt sets it to 30000 * tile +
     * 15000, the tile centre, and step moves it 10000 units, so three steps cross one tile.
     * Dividing by 30000 gives back the tile, which is how tryMove finds where the tank stands.
     */
    public int posX = 0;
    public int posY = 0;
    // Facing in 32 steps; 0 points towards +y, 8 towards +x.
    public int dir = 0;
    /**
     * tryMove raises this by 10 per health pickup and holds it to 100; placeAt leaves it and
     * shield as they were.
     */
    public int health = 100;
    /**
     * tryMove raises this by 5 per shield pickup and holds it to 99.
     */
    public int shield = 0;
    public boolean dead = false;
    /**
     * Logical tile. tryMove sets it as soon as a move is accepted, so during a move animation it
     * already names the destination while posX/posY still lag behind. fire aims from these values,
     * not from the fixed-point position.
     */
    public int tileX = 0;
    public int tileY = 0;
    /**
     * 0 is idle, 1 forward, 2 backward, 3 a turn that lowers dir, 4 a turn that raises dir, 5
     * firing, 8 and 9 the two strafes. Change it only through setState, which also resets
     * stepIndex and reloads stepTotal and frameDelay.
     */
    public int state = 0;
    /**
     * stepIndex counts the steps taken in the current state and stepTotal is the count that
     * setState assigns to that state; update compares the two each time frameDelay runs out.
     */
    public int stepIndex = 0;
    public int stepTotal = 0;
    /**
     * Update calls left before the next step. States 1 to 5, 8 and 9 keep it at 0, so they advance
     * on every call, while idle uses 2, which gives one step every third call.
     */
    public int frameDelay = 2;
    public boolean hit = false;

    /**
     * Puts the tank at the centre of a tile, facing startDir, and returns it to idle. Example:
     * tile (2, 3) gives posX 75000 and posY 105000.
     */
    public final void placeAt(int startX, int startY, int startDir) {
        this.tileX = startX;
        this.tileY = startY;
        this.posX = 30000 * startX + 15000;
        this.posY = 30000 * startY + 15000;
        this.dir = startDir;
        this.dead = false;
        this.hit = false;
        // setState(0) also restarts the idle counters, so any animation that was running is
        // dropped.
        this.setState(0);
    }

    /**
     * Advances the current state by at most one step per call, so the caller's frame rate sets the
     * animation speed. Each case first spends frameDelay; once it drops below zero, stepIndex goes
     * up and is compared with stepTotal. The move and turn cases 1 to 4 check held keys at the end
     * of each segment, so a held key chains segments without passing through idle. The other
     * states return to state 0 when their count is done.
     */
    public final void update() {
        switch(this.state) {
            // Idle only counts and never changes position or facing. With frameDelay 2, stepIndex
            // rises on every third call, and when it reaches 2 (this case tests with >=)
            // setState(0) starts the cycle again, six calls in all.
            case 0:
                if (--this.frameDelay >= 0) {
                    return;
                } else if (++this.stepIndex >= this.stepTotal) {
                    this.setState(0);
                    return;
                } else {
                    this.frameDelay = 2;
                    return;
                }
            // Forward move. setState(1) leaves frameDelay at 0, so every call takes a step.
            // stepIndex 1, 2 and 3 each call step(dir), 30000 units in total, which is exactly the
            // tile tryMove already claimed. The fourth call finds stepIndex 4 > 3 and checks the
            // held keys.
            case 1:
                if (--this.frameDelay >= 0) {
                    return;
                } else if (++this.stepIndex > this.stepTotal) {
                    // Bit 1 of the key mask keeps the tank going forward. tryMove must accept the
                    // next tile, and because tryMove has already committed tileX/tileY and any
                    // pickup, the first step of that tile is taken at once with stepIndex reset to
                    // 1. Steps 2 and 3 follow, so every later tile also takes three calls, with no
                    // idle gap between tiles.
                    if ((GameCanvas.takeKeyMask() & 1) != 0) {
                        if (this.tryMove(this.dir)) {
                            this.stepIndex = 1;
                            this.step(this.dir);
                            this.frameDelay = 0;
                        } else {
                            // Blocked: the tank stays at the centre of tileX/tileY where the last
                            // step left it, and goes idle.
                            this.setState(0);
                        }
                    } else {
                        this.setState(0);
                    }

                    return;
                } else {
                    // Mid-tile step; frameDelay goes back to 0 so the next call steps again.
                    this.step(this.dir);
                    this.frameDelay = 0;
                    return;
                }
            // Backward move. It mirrors case 1, using dir + 16 (the opposite facing) and bit 2 of
            // the key mask. tryMoveOpposite works out the same direction for the tile check, so
            // the check and the steps agree.
            case 2:
                if (--this.frameDelay >= 0) {
                    return;
                } else if (++this.stepIndex > this.stepTotal) {
                    if ((GameCanvas.takeKeyMask() & 2) != 0) {
                        if (this.tryMoveOpposite()) {
                            this.stepIndex = 1;
                            // Wraps into 0..31: for dir 20, 20 + 16 = 36 becomes 4.
                            int backDir = this.dir + 16;
                            if (backDir > 31) {
                                backDir -= 32;
                            }

                            this.step(backDir);
                            this.frameDelay = 0;
                        } else {
                            this.setState(0);
                        }
                    } else {
                        this.setState(0);
                    }

                    return;
                } else {
                    int backDir;
                    // Worked out again on each step from dir, which a backward move leaves
                    // unchanged.
                    if ((backDir = this.dir + 16) > 31) {
                        backDir -= 32;
                    }

                    this.step(backDir);
                    this.frameDelay = 0;
                    return;
                }
            // Turn that lowers dir by one of the 32 steps per call. stepTotal 4 means four steps,
            // an eighth of a full turn, before the held-key check. Starting from a multiple of 4,
            // the facing therefore lands on the next multiple of 4, and those are the only values
            // that step, tryMove and fire act on.
            case 3:
                if (--this.frameDelay >= 0) {
                    return;
                } else if (++this.stepIndex > this.stepTotal) {
                    // Bit 4 continues the turn: stepIndex restarts at 1 and the first step of the
                    // next eighth is taken here, so each eighth still takes four calls.
                    // redrawNeeded is raised only at these segment ends, whether the turn goes on
                    // or stops.
                    if ((GameCanvas.takeKeyMask() & 4) != 0) {
                        this.stepIndex = 1;
                        --this.dir;
                        // Wraps below zero: 0 - 1 = -1 becomes 31.
                        if (this.dir < 0) {
                            this.dir += 32;
                        }

                        this.frameDelay = 0;
                        GameCanvas.redrawNeeded = true;
                    } else {
                        this.setState(0);
                        GameCanvas.redrawNeeded = true;
                    }

                    return;
                } else {
                    --this.dir;
                    if (this.dir < 0) {
                        this.dir += 32;
                    }

                    this.frameDelay = 0;
                    return;
                }
            // Mirrors case 3 with dir rising instead. Example: from 28 the four steps give 29, 30,
            // 31 and then 0.
            case 4:
                if (--this.frameDelay >= 0) {
                    return;
                } else if (++this.stepIndex > this.stepTotal) {
                    // Bit 8 chains the next eighth in the same way bit 4 does in case 3.
                    if ((GameCanvas.takeKeyMask() & 8) != 0) {
                        this.stepIndex = 1;
                        ++this.dir;
                        if (this.dir < 0) {
                            this.dir -= 32;
                        }

                        this.frameDelay = 0;
                        GameCanvas.redrawNeeded = true;
                    } else {
                        this.setState(0);
                        GameCanvas.redrawNeeded = true;
                    }

                    return;
                } else {
                    ++this.dir;
                    // Wraps above 31: 31 + 1 = 32 becomes 0.
                    if (this.dir > 31) {
                        this.dir -= 32;
                    }

                    this.frameDelay = 0;
                    return;
                }
            // The firing pose only counts. With frameDelay 0, the first and second calls raise
            // stepIndex to 1 and 2, and the third finds 3 > 2 and goes idle. render draws the
            // shifted gun frame for as long as state is 5.
            case 5:
                if (--this.frameDelay < 0) {
                    if (++this.stepIndex > this.stepTotal) {
                        this.setState(0);
                        return;
                    }

                    this.frameDelay = 0;
                    return;
                }
                break;
            // Sideways move along dir + 24, which equals dir - 8 after wrapping; facing does not
            // change. strafeLeft has already taken the tile through tryMove, so three calls cover
            // the 30000 units and the fourth goes idle. No held key is checked, so each strafe
            // covers one tile.
            case 8:
                if (--this.frameDelay < 0) {
                    if (++this.stepIndex > this.stepTotal) {
                        this.setState(0);
                        return;
                    }

                    int leftDir;
                    // Worked out again on each step; dir does not change during a strafe.
                    if ((leftDir = this.dir + 24) > 31) {
                        leftDir -= 32;
                    }

                    this.step(leftDir);
                    this.frameDelay = 0;
                    return;
                }
                break;
            // Sideways the other way along dir + 8; for dir 28 the steps follow 36 - 32 = 4.
            case 9:
                if (--this.frameDelay < 0) {
                    if (++this.stepIndex > this.stepTotal) {
                        this.setState(0);
                        return;
                    }

                    int rightDir;
                    if ((rightDir = this.dir + 8) > 31) {
                        rightDir -= 32;
                    }

                    this.step(rightDir);
                    this.frameDelay = 0;
                    return;
                }
        }

    }

    /**
     * Switches state, resets stepIndex, then loads the step count and starting delay for that
     * state. States 6, 7, 10, 11 and any other value load nothing, so stepTotal and frameDelay
     * keep their previous values. update has no case for those states, so the tank does nothing
     * until setState is called again.
     */
    public final void setState(int newState) {
        this.state = newState;
        this.stepIndex = 0;
        switch(newState) {
            case 0:
                this.stepTotal = 2;
                this.frameDelay = 2;
                break;
            case 1:
                this.stepTotal = 3;
                this.frameDelay = 0;
                break;
            case 2:
                this.stepTotal = 3;
                this.frameDelay = 0;
                break;
            case 3:
                this.stepTotal = 4;
                this.frameDelay = 0;
                break;
            case 4:
                this.stepTotal = 4;
                this.frameDelay = 0;
                break;
            case 5:
                this.stepTotal = 2;
                this.frameDelay = 0;
                // Entering the firing state asks for a redraw and starts a sound chosen by
                // weaponIndex: indexes 0, 1 and 3 play sound 0, and every other index plays sound
                // 1.
                GameCanvas.redrawNeeded = true;
                if (GameCanvas.weaponIndex != 0 && GameCanvas.weaponIndex != 1 && GameCanvas.weaponIndex != 3) {
                    GameCanvas.startSound(1);
                } else {
                    GameCanvas.startSound(0);
                }
                break;
            case 6:
            case 7:
            case 10:
            case 11:
            default:
                break;
            case 8:
                this.stepTotal = 3;
                this.frameDelay = 0;
                break;
            case 9:
                this.stepTotal = 3;
                this.frameDelay = 0;
        }

    }

    /**
     * Moves posX/posY a third of a tile along one of the eight directions that are multiples of 4.
     * Diagonals change both axes by the same amount, so a diagonal tile also takes three steps.
     * Any other direction matches no case and leaves the position unchanged.
     */
    public final void step(int direction) {
        switch(direction) {
            case 0:
                this.posY += 10000;
                return;
            case 4:
                this.posX += 10000;
                this.posY += 10000;
                return;
            case 8:
                this.posX += 10000;
                return;
            case 12:
                this.posX += 10000;
                this.posY -= 10000;
                return;
            case 16:
                this.posY -= 10000;
                return;
            case 20:
                this.posX -= 10000;
                this.posY -= 10000;
                return;
            case 24:
                this.posX -= 10000;
                return;
            case 28:
                this.posX -= 10000;
                this.posY += 10000;
        }
    }

    // Checks the target tile (and corners on diagonals), picks up whatever lies there
    // and moves the tile position; blocked by walls and by objects of kind 7 or higher.
    public final boolean tryMove(int direction) {
        // Finds the current tile from posX/posY, not from tileX/tileY. Callers use this method
        // both as a test and as the move itself, so each accepted call updates tileX/tileY and
        // applies any pickup. A second call before posX/posY move reaches the same tile again and
        // repeats the effect of any object that stays there, such as kind 6.
        int x = this.posX / 30000;
        int y = this.posY / 30000;
        // Map cells below 50 can be entered. Each straight direction checks only the target cell.
        // Each diagonal also checks the two cells that share an edge with both the start and the
        // target, so a diagonal move cannot squeeze between two walls that meet at a corner.
        switch(direction) {
            case 0:
                if (GameCanvas.map[++y][x] < 50) {
                    // Objects are matched by their tileX/tileY. The scan stops at the first object
                    // of kind 0, 1, 5 or 6 on the target tile, so objects later in the array on
                    // that tile are not examined. Kinds 2, 3 and 4 are passed over and the scan
                    // goes on.
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            // An object of kind 7 or higher refuses the move before tileX/tileY
                            // change, and nothing else happens.
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            // Kind 6 is not marked removed, so it triggers again every time
                            // the tile is entered.
                            if (GameCanvas.enemies[n].kind == 6) {
                                // advanceStage runs from inside the scan, before tileX/tileY are
                                // updated below.
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                // Shield pickup: +5, held to 99, so 97 becomes 99. Marking the
                                // object removed keeps it from being collected again.
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                // Health pickup: +10, held to 100, so 95 becomes 100.
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                // Kind 5 sets GameCanvas.subState to 6 and is removed; no sound is
                                // started here.
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    // Reached for an enterable tile unless a kind 7 or higher object was found
                    // first. The logical tile changes now, and posX/posY catch up over the next
                    // update calls.
                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
                break;
            // Diagonal +x,+y. x and y are advanced first, so map[y][x - 1] and map[y - 1][x] are
            // the two side cells. From tile (2, 3) the cells read, as (x, y), are (2, 4), (3, 4)
            // and (3, 3).
            case 4:
                ++y;
                ++x;
                if (GameCanvas.map[y][x - 1] < 50 && GameCanvas.map[y][x] < 50 && GameCanvas.map[y - 1][x] < 50) {
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            if (GameCanvas.enemies[n].kind == 6) {
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
                break;
            // +x: only the target cell is checked, with the same object handling as case 0.
            case 8:
                ++x;
                if (GameCanvas.map[y][x] < 50) {
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            if (GameCanvas.enemies[n].kind == 6) {
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
                break;
            // Diagonal +x,-y; the side cells are map[y + 1][x] and map[y][x - 1].
            case 12:
                --y;
                ++x;
                if (GameCanvas.map[y + 1][x] < 50 && GameCanvas.map[y][x] < 50 && GameCanvas.map[y][x - 1] < 50) {
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            if (GameCanvas.enemies[n].kind == 6) {
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
                break;
            // -y: only the target cell is checked.
            case 16:
                --y;
                if (GameCanvas.map[y][x] < 50) {
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            if (GameCanvas.enemies[n].kind == 6) {
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
                break;
            // Diagonal -x,-y; the side cells are map[y][x + 1] and map[y + 1][x].
            case 20:
                --y;
                --x;
                if (GameCanvas.map[y][x + 1] < 50 && GameCanvas.map[y][x] < 50 && GameCanvas.map[y + 1][x] < 50) {
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            if (GameCanvas.enemies[n].kind == 6) {
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
                break;
            // -x: only the target cell is checked.
            case 24:
                --x;
                if (GameCanvas.map[y][x] < 50) {
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            if (GameCanvas.enemies[n].kind == 6) {
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
                break;
            // Diagonal -x,+y; the side cells are map[y - 1][x] and map[y][x + 1].
            case 28:
                ++y;
                --x;
                if (GameCanvas.map[y - 1][x] < 50 && GameCanvas.map[y][x] < 50 && GameCanvas.map[y][x + 1] < 50) {
                    for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                        if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].tileX == x && GameCanvas.enemies[n].tileY == y) {
                            if (GameCanvas.enemies[n].kind >= 7) {
                                return false;
                            }

                            if (GameCanvas.enemies[n].kind == 6) {
                                GameCanvas.advanceStage();
                                break;
                            } else if (GameCanvas.enemies[n].kind == 1) {
                                this.shield += 5;
                                if (this.shield > 99) {
                                    this.shield = 99;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 0) {
                                this.health += 10;
                                if (this.health > 100) {
                                    this.health = 100;
                                }

                                GameCanvas.enemies[n].removed = true;
                                GameCanvas.startSound(2);
                                break;
                            } else if (GameCanvas.enemies[n].kind == 5) {
                                GameCanvas.subState = 6;
                                GameCanvas.enemies[n].removed = true;
                                break;
                            }
                        }
                    }

                    this.tileY = y;
                    this.tileX = x;
                    return true;
                }
        }

        // Reached for a blocked cell or for a direction that is not a multiple of 4, such as 5,
        // which matches no case.
        return false;
    }

    /**
     * Draws only inside the 32 by 32 box at 72,144. The clip is still set when this returns, so
     * any later drawing on the same Graphics is limited to that box unless the caller resets the
     * clip. The image is chosen by GameCanvas.weaponIndex, the same index fire uses.
     */
    public final void render(Graphics graphics) {
        if (this.state == 5) {
            // The clip stays on the 32-pixel box at 72,144. Drawing the strip at 40 instead of 72
            // shifts it 32 pixels left, so image columns 32 to 63 show instead of columns 0 to 31.
            graphics.setClip(72, 144, 32, 32);
            graphics.drawImage(GameCanvas.gunImages[GameCanvas.weaponIndex], 40, 144, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(72, 144, 32, 32);
            graphics.drawImage(GameCanvas.gunImages[GameCanvas.weaponIndex], 72, 144, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Checks and commits a move in the direction opposite to dir; for example, dir 24 gives 40 -
     * 32 = 8.
     */
    public final boolean tryMoveOpposite() {
        int backDir;
        if ((backDir = this.dir + 16) > 31) {
            backDir -= 32;
        }

        return this.tryMove(backDir);
    }

    /**
     * Acts only from idle. tryMove runs first, so tileX/tileY and any pickup are already done when
     * state 1 begins, and update only has to animate posX/posY. If the move is refused, the tank
     * stays idle.
     */
    public final void startForward() {
        if (this.state == 0 && this.tryMove(this.dir)) {
            this.setState(1);
        }

    }

    /**
     * Same as startForward in the reverse direction, leading into state 2.
     */
    public final void startBackward() {
        if (this.state == 0 && this.tryMoveOpposite()) {
            this.setState(2);
        }

    }

    /**
     * Acts only from idle. No tile check is needed because turning leaves the tile as it is; state
     * 3 lowers dir.
     */
    public final void startTurnLeft() {
        if (this.state == 0) {
            this.setState(3);
        }

    }

    /**
     * Acts only from idle; state 4 raises dir.
     */
    public final void startTurnRight() {
        if (this.state == 0) {
            this.setState(4);
        }

    }

    // Hits the first live target within two tiles in the facing direction; ammo is used even on a miss.
    public final void fire() {
        // Acts only from idle. Weapon 0 skips the ammo test, so it fires at any count, while every
        // other weapon needs at least one round. Range 1 is checked against all objects before
        // range 2, so the nearer tile wins, and within one tile the lowest array index is hit. No
        // map cells are read in this method. A dir that is not a multiple of 4 matches no case and
        // ends in the miss path below.
        if (this.state == 0) {
            if (GameCanvas.weaponIndex != 0 && GameCanvas.ammo[GameCanvas.weaponIndex] <= 0) {
                return;
            }

            for(int range = 1; range < 3; ++range) {
                int targetX;
                int targetY;
                // Each case moves out from tileX/tileY by range along dir; diagonals move along
                // both axes, so range 2 on dir 4 aims at (tileX + 2, tileY + 2).
                switch(this.dir) {
                    case 0:
                        targetX = this.tileX;
                        targetY = this.tileY + range;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            // Only kinds 7 and up count. Mode 6 is excluded because a kill sets
                            // it, and an object already removed is skipped as well.
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                // Damage is 10 times (weaponIndex + 1) for indexes 0 to 4; any
                                // other index does no damage but still uses a round. Example: an
                                // object with health 35 hit by weapon 2 drops to 5 and survives,
                                // and a second such hit leaves -25 and kills it.
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                // A kill sets mode 6 and adds 100 to moneyEarned; an object that
                                // survives gets cooldown 3 instead.
                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                // The round is used and the firing animation starts. Returning
                                // here keeps the range 2 tile from also being hit.
                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                        break;
                    case 4:
                        targetX = this.tileX + range;
                        targetY = this.tileY + range;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                        break;
                    case 8:
                        targetX = this.tileX + range;
                        targetY = this.tileY;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                        break;
                    case 12:
                        targetX = this.tileX + range;
                        targetY = this.tileY - range;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                        break;
                    case 16:
                        targetX = this.tileX;
                        targetY = this.tileY - range;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                        break;
                    case 20:
                        targetX = this.tileX - range;
                        targetY = this.tileY - range;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                        break;
                    case 24:
                        targetX = this.tileX - range;
                        targetY = this.tileY;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                        break;
                    case 28:
                        targetX = this.tileX - range;
                        targetY = this.tileY + range;

                        for(int n = 0; n < GameCanvas.enemies.length; ++n) {
                            if (!GameCanvas.enemies[n].removed && GameCanvas.enemies[n].kind >= 7 && GameCanvas.enemies[n].mode != 6 && GameCanvas.enemies[n].tileX == targetX && GameCanvas.enemies[n].tileY == targetY) {
                                if (GameCanvas.weaponIndex == 0) {
                                    GameCanvas.enemies[n].health -= 10;
                                } else if (GameCanvas.weaponIndex == 1) {
                                    GameCanvas.enemies[n].health -= 20;
                                } else if (GameCanvas.weaponIndex == 2) {
                                    GameCanvas.enemies[n].health -= 30;
                                } else if (GameCanvas.weaponIndex == 3) {
                                    GameCanvas.enemies[n].health -= 40;
                                } else if (GameCanvas.weaponIndex == 4) {
                                    GameCanvas.enemies[n].health -= 50;
                                }

                                if (GameCanvas.enemies[n].health <= 0) {
                                    GameCanvas.enemies[n].setMode(6);
                                    GameCanvas.moneyEarned += 100;
                                } else {
                                    GameCanvas.enemies[n].cooldown = 3;
                                }

                                --GameCanvas.ammo[GameCanvas.weaponIndex];
                                this.setState(5);
                                return;
                            }
                        }
                }
            }

            // Miss path, reached when neither range finds a target. It still uses a round of the
            // current weapon, weapon 0 included, and plays the firing state.
            --GameCanvas.ammo[GameCanvas.weaponIndex];
            this.setState(5);
        }

    }

    /**
     * Acts only from idle. dir + 24 wraps to dir - 8; for example, dir 8 gives 32 - 32 = 0. Facing
     * stays the same while tryMove commits the sideways tile and state 8 animates it.
     */
    public final void strafeLeft() {
        if (this.state == 0) {
            int leftDir;
            if ((leftDir = this.dir + 24) > 31) {
                leftDir -= 32;
            }

            if (this.tryMove(leftDir)) {
                this.setState(8);
            }
        }

    }

    /**
     * Mirror of strafeLeft using dir + 8; dir 28 gives 36 - 32 = 4, and the move leads into state
     * 9.
     */
    public final void strafeRight() {
        if (this.state == 0) {
            int rightDir;
            if ((rightDir = this.dir + 8) > 31) {
                rightDir -= 32;
            }

            if (this.tryMove(rightDir)) {
                this.setState(9);
            }
        }

    }
}
