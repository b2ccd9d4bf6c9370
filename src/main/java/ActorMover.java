/**
 * Walks an actor along a path of GameData.enemyTable (/d/es.hy): each step {direction, speed,
 * frames}.
 */
public final class ActorMover {
    private GameLayer actor;
    private byte[][] path;
    private int step;
    private int framesLeft;
    public boolean finished = true;

    public ActorMover(GameLayer mover) {
        actor = mover;
    }

    /**
     * Must run before start, which reads the first step's frame count from path.
     */
    public final void load(int pathId) {
        GameData.loadEnemyTable();
        path = GameData.enemyTable[pathId];
    }

    public final void start() {
        step = 0;
        framesLeft = path[0][2];
        finished = false;
    }

    public final void update() {
        if (finished) {
            return;
        }
        actor.setDirection(path[step][0]);
        actor.setAction(1);
        actor.updateFrame();
        actor.move(0, path[step][0], path[step][1]);
        // A step lasts its frame count of updates: a count of 3 moves the actor three times, and a
        // count of 0 or less still moves it once.
        if (--framesLeft <= 0 && ++step < path.length) {
            framesLeft = path[step][2];
        }
        // Past the last step the actor is halted and later updates return at once.
        if (step >= path.length) {
            finished = true;
            actor.halt();
        }
    }

    public final void release() {
        actor = null;
        path = null;
    }
}
