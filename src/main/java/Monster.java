/**
 * Positions are fixed-point, with one tile equal to 30000 units, so posX / 30000 gives the
 * column. tileX/tileY hold the tile being walked to, not always the one the monster is in.
 */
public final class Monster {

    /**
     * Only values 7 to 11 are active. update returns at once for lower ones, spawn sets health
     * only for these, and an attack costs the player 1 health at 7, rising to 15 at 11.
     */
    public int kind = 0;

    /**
     * moveDirection holds one of the eight codes 0, 4, …, 28 that move and tryMove understand;
     * chase picks it in mode 0, and mode 1 repeats it on each step.
     */
    public int  posX = 0,
                     posY = 0,
                     moveDirection = 0,
                     health = 0;

    /**
     * Set by mode 6 when its count runs out, and cleared by spawn.
     */
    public boolean removed = false;

    /**
     * mode is 0 (choosing), 1 (walking a tile), 6 (counting to removal) or 7 (attacking). step
     * counts steps in the mode, stepLimit ends it, and delay counts updates between steps; setMode
     * resets all three.
     */
    public int tileX = 0,
            tileY = 0,
            mode = 0,
            step = 0,
            stepLimit = 0,
            delay = 2;

    /**
     * Set by tryMove when the chosen tile is passable but holds the player; chase reads it to
     * decide on an attack.
     */
    public boolean nearPlayer = false;

    /**
     * Counted down once per chase call while positive; spawn resets it.
     */
    public byte cooldown = 0;

    /**
     * Centers the monster on tile (x, y) and puts it in mode 0; for example, tile (2, 3) gives
     * posX 75000 and posY 105000.
     */
    public final void spawn(int x, int y, int type) {

        this.tileX = x;
        this.tileY = y;

        // 坐标放在格子中心
        this.posX = x * 30000 + 15000;
        this.posY = y * 30000 + 15000;

        this.moveDirection = 0;
        this.kind = type;

        // Only kinds 7 to 11 set health. Other kinds keep the previous value, and update ignores
        // them.
        switch (this.kind) {
            case 7:
                this.health = 100;
                break;
            case 8:
                this.health = 200;
                break;
            case 9:
                this.health = 300;
                break;
            case 10:
                this.health = 400;
                break;
            case 11:
                this.health = 500;
                break;
        }

        this.cooldown = 0;
        this.removed = false;
        this.setMode(0);
    }

    /**
     * Runs one tick. chase runs first, so a mode it picks (1 or 7) advances in the same call. Each
     * mode then decrements delay; once delay drops below zero, it raises step and either acts and
     * reloads delay or, past stepLimit, ends the mode.
     */
    public final void update() {
        if (this.kind < 7) {
            return;
        }

        this.chase();

        switch (this.mode) {
            // Mode 0 only waits, because chase already retries a move on each update in this mode;
            // ending the count just restarts it.
            case 0:
                if (--this.delay < 0) {
                    if (++this.step >= this.stepLimit) {
                        this.setMode(0);
                        break;
                    }

                    this.delay = 2;
                }
                break;
            // A step lands on every second update, and six steps of 5000 make exactly one
            // 30000-unit tile, leaving the monster centered on tileX/tileY. After setMode(1) in
            // update T, moves fall on T+1, T+3, …, T+11, and mode 0 returns at T+13.
            case 1:
                if (--this.delay < 0) {
                    if (++this.step > this.stepLimit) {
                        this.setMode(0);
                        break;
                    }

                    this.move(this.moveDirection);
                    this.delay = 1;
                }
                break;
            // Sets removed once the step passes 2, and stays in this mode.
            case 6:
                // After setMode(6), step reaches 1 and then 2 on the first two updates, and the
                // third update sets removed.
                if (--this.delay < 0) {
                    if (++this.step > this.stepLimit) {
                        this.removed = true;
                        break;
                    }

                    this.delay = 0;
                }
                break;
            // When chase picks this mode, the same update takes step to 1, the next update reaches
            // 2 and lands the single hit, and the one after that returns to mode 0.
            case 7:
                if (--this.delay < 0) {
                    if (++this.step > this.stepLimit) {
                        this.setMode(0);
                        break;
                    }

                    if (this.step == 2) {
                        // The shield absorbs the whole hit for one point and plays no sound.
                        if (GameCanvas.player.shield > 0) {
                            GameCanvas.player.shield--;
                        } else {
                            // The player's health loss comes from this switch, by kind.
                            switch (this.kind) {
                                case 7:
                                    GameCanvas.player.health--;
                                    break;
                                case 8:
                                    GameCanvas.player.health -= 4;
                                    break;
                                case 9:
                                    GameCanvas.player.health -= 8;
                                    break;
                                case 10:
                                    GameCanvas.player.health -= 10;
                                    break;
                                case 11:
                                    GameCanvas.player.health -= 15;
                                    break;
                            }

                            GameCanvas.startSound(3);
                        }

                        // Health is clamped at 0 and dead is set; this check runs even when the
                        // shield took the hit.
                        if (GameCanvas.player.health <= 0) {
                            GameCanvas.player.health = 0;
                            GameCanvas.player.dead = true;
                        }

                        // Raised for each landed hit, shielded or not.
                        GameCanvas.player.hit = true;
                    }

                    this.delay = 0;
                }
                break;
        }
    }

    /**
     * A mode other than 0, 1, 6 or 7 keeps the previous stepLimit and delay.
     */
    public final void setMode(int newMode) {
        this.mode = newMode;
        this.step = 0;

        switch (newMode) {
            case 0:
                this.stepLimit = 1;
                this.delay = 2;
                break;
            case 1:
                this.stepLimit = 6;
                this.delay = 1;
                break;
            case 6:
                this.stepLimit = 2;
                this.delay = 0;
                break;
            case 7:
                this.stepLimit = 2;
                this.delay = 0;
                break;
        }
    }

    /**
     * Shifts the position by 5000 units, a sixth of a tile, on each axis the code names: 0 is +Y,
     * 8 is +X, 16 is −Y and 24 is −X, while 4, 12, 20 and 28 are the diagonals between them. Other
     * values do nothing.
     */
    public final void move(int dir) {
        switch (dir) {
            case 0:
                this.posY += 5000;
                break;
            case 4:
                this.posX += 5000;
                this.posY += 5000;
                break;
            case 8:
                this.posX += 5000;
                break;
            case 12:
                this.posX += 5000;
                this.posY -= 5000;
                break;
            case 16:
                this.posY -= 5000;
                break;
            case 20:
                this.posX -= 5000;
                this.posY -= 5000;
                break;
            case 24:
                this.posX -= 5000;
                break;
            case 28:
                this.posX -= 5000;
                this.posY += 5000;
                break;
        }

    }

    /**
     * Takes the start tile from posX/posY, not from tileX/tileY, and reads the map as [row][col].
     * On success it only sets tileX/tileY and returns true, leaving the walking to mode 1. A
     * passable target on the player's tile gives false with nearPlayer set; an unknown direction
     * gives false.
     */
    public final boolean tryMove(int dir) {
        this.nearPlayer = false;

        // 第一个是列，第二个是行
        int col = this.posX / 30000;
        int row = this.posY / 30000;

        // 地图值小于50的格子可通行；斜向移动时相邻两格也须可通行
        switch (dir) {
            case 0: {
                int newRow = row + 1;
                int newCol = col;
                if (GameCanvas.map[newRow][newCol] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
            // Diagonals also need both side tiles passable, so no wall corner is cut. For example,
            // from column 2, row 3, direction 4 checks map[4][2], map[4][3] and map[3][3].
            case 4: {
                int newRow = row + 1;
                int newCol = col + 1;
                if (GameCanvas.map[newRow][col] < 50 && GameCanvas.map[newRow][newCol] < 50
                        && GameCanvas.map[row][newCol] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
            case 8: {
                int newRow = row;
                int newCol = col + 1;
                if (GameCanvas.map[newRow][newCol] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
            case 12: {
                int newRow = row - 1;
                int newCol = col + 1;
                if (GameCanvas.map[row][newCol] < 50 && GameCanvas.map[newRow][newCol] < 50
                        && GameCanvas.map[newRow][col] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
            case 16: {
                int newRow = row - 1;
                int newCol = col;
                if (GameCanvas.map[newRow][newCol] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
            case 20: {
                int newRow = row - 1;
                int newCol = col - 1;
                if (GameCanvas.map[newRow][col] < 50 && GameCanvas.map[newRow][newCol] < 50
                        && GameCanvas.map[row][newCol] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
            case 24: {
                int newRow = row;
                int newCol = col - 1;
                if (GameCanvas.map[newRow][newCol] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
            case 28: {
                int newRow = row + 1;
                int newCol = col - 1;
                if (GameCanvas.map[row][newCol] < 50 && GameCanvas.map[newRow][newCol] < 50
                        && GameCanvas.map[newRow][col] < 50) {
                    if (GameCanvas.player.tileX != newCol || GameCanvas.player.tileY != newRow) {
                        this.tileY = newRow;
                        this.tileX = newCol;
                        return true;
                    }

                    this.nearPlayer = true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Acts only in mode 0, aiming at the player's tile relative to tileX/tileY. With the player at
     * (5, 2) and the monster at (3, 4), x is greater and y is smaller, which gives 12 (+X, −Y).
     */
    public final void chase() {
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        if (this.mode == 0) {
            if (GameCanvas.player.tileX > this.tileX) {
                if (GameCanvas.player.tileY == this.tileY) {
                    this.moveDirection = 8;
                } else if (GameCanvas.player.tileY < this.tileY) {
                    this.moveDirection = 12;
                } else {
                    this.moveDirection = 4;
                }
            } else if (GameCanvas.player.tileX == this.tileX) {
                if (GameCanvas.player.tileY < this.tileY) {
                    this.moveDirection = 16;
                } else {
                    // Also reached when the player is on the monster's own tile.
                    this.moveDirection = 0;
                }
            } else if (GameCanvas.player.tileY == this.tileY) {
                this.moveDirection = 24;
            } else if (GameCanvas.player.tileY < this.tileY) {
                this.moveDirection = 20;
            } else {
                this.moveDirection = 28;
            }

            if (this.tryMove(this.moveDirection)) {
                this.setMode(1);
                return;
            }

            // An attack needs the player on the target tile and randomRange(0, 100) below 6;
            // otherwise the monster stays in mode 0 and retries on the next update.
            if (this.nearPlayer && GameCanvas.randomRange(0, 100) < 6) {
                this.setMode(7);
            }
        }
    }
}
