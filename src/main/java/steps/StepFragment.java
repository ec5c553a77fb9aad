package steps;

/**
 * A step of the tutorial.
 */
public interface StepFragment {
    /**
     * @return the step's number, from 1.
     */
    int getStep();
}
