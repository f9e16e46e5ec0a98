/*
 * Starts from the base step array and replaces slots 2 to 4 with edit-flow steps, wrapping the
 * original slot 4 step.
 */
package be.syvirex.m.util.ryi;

import be.syvirex.m.util.syi.SyiSteps;

public class RyiSteps extends SyiSteps {

    public RyiSteps(int startPosition) {
        super(startPosition);
        steps[2] = new RyiStaticPropertiesStep();
        steps[3] = new RyiDynamicPropertiesStep();
        steps[4] = new RyiPreviewStep(steps[4]);
    }
}
