/**
 * An object of the level's actors table: a sprite that stands on the ground of its block at the
 * x, y the table gives, keeps its ranges, team, health and facing, and goes back to its start when
 * the level restarts.
 */
public class Actor extends Sprite {
    public boolean specialKind;
    public boolean visible;
    public int[] partCount;
    public int dangerRange;
    public int patrolRange;
    public int team;
    public int attackRange;
    public int maxHealth;
    public boolean dir;
    private int startX;
    private int startY;

    public void configure(int x, int y, int dangerRange, int patrolRange, int team, int attackRange, int maxHealth, boolean dir) {
        // The table's x, y are kept so reset can return here; the height comes later from
        // initPosition.
        position[0] = startX = x;
        position[1] = startY = y;
        this.dangerRange = dangerRange;
        this.patrolRange = patrolRange;
        this.team = team;
        this.attackRange = attackRange;
        this.maxHealth = maxHealth;
        this.dir = dir;
    }

    /** Puts the actor on the ground of its block, then projects it. */
    public void initPosition() {
        position[2] = GameCanvas.interpolateHeight(blockIndex, position[0], position[1]);
        super.initPosition();
    }

    /** A hazard: hits the player who comes within dangerRange (in 64ths of a cell). */
    public void update() {
        GameState p = GameCanvas.player;
        // Example: a dangerRange of 4 is a radius of 256 world units, one cell. The invulnerable
        // test stops a hit on every tick while the player stays near.
        if (!p.invulnerable && !p.dying && GameCanvas.isWithinRadius2D(p.position, position, dangerRange << 6)) {
            p.hit(11);
        }
    }

    public void reset() {
        super.reset();
        position[0] = startX;
        position[1] = startY;
        // Order matters: x, y go back first, then the ground height and projection, then the depth
        // from the new position.
        initPosition();
        zone = GameCanvas.viewDepth(position);
    }
}
