package app.motion;

/**
 * One sample of a motion track kept by MotionEstimator: the eight values in the order
 * MotionPredictor passes them.
 */
public class MotionState {
    public final double positionX;
    public final double positionY;
    public final double velocityX;
    public final double velocityY;
    public final double accelerationX;
    public final double accelerationY;
    public final double jerkX;
    public final double jerkY;

    public MotionState(double positionX, double positionY, double velocityX, double velocityY,
                       double accelerationX, double accelerationY, double jerkX, double jerkY) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.accelerationX = accelerationX;
        this.accelerationY = accelerationY;
        this.jerkX = jerkX;
        this.jerkY = jerkY;
    }
}
