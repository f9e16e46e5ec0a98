/*
 * Holds the wizard's fixed list of steps, which one is current and the ids of widgets on visited
 * steps, and reports changes to observers. Moving to a new current step marks the step being left
 * as visited; marking a step adds or removes its widget ids in the instance returned by
 * MpDataModel.getSyiSteps(), which notifies with Part.VISITED_WIDGET. update forwards any
 * notification from an observed object as a plain change. Step states are computed on demand, and
 * the preview step is valid only when every step before it is.
 */
package be.syvirex.m.util.syi;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;

/**
 * Synonimous with the wizard state
 */
public class SyiSteps extends Observable implements Observer {
    /**
     * -1 means no step is current.
     */
    private int current = -1;
    private Set<String> visitedWidgets = new HashSet<>();

    public void setCurrent(int newCurrent) {
        // The step being left is marked visited even when newCurrent equals current; observers
        // hear only of an actual change.
        if (current != -1) {
            steps[current].setVisited(true);
        }

        if (current != newCurrent) {
            this.current = newCurrent;
            // setChanged so observers know the underlying data changed
            setChanged();
            notifyObservers();
        }
    }

    public int getCurrentIndex() {
        return current;
    }

    @Nullable
    public Step getCurrentStep() {
        return current == -1 ? null : steps[current];
    }

    public int count() {
        return steps.length;
    }

    /**
     * Matches by equals, which compares fragment classes; -1 when no step matches.
     */
    public int getStepIndex(Step step) {
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].equals(step)) {
                return i;
            }
        }

        return -1;
    }

    public Step getStep(int index) {
        return steps[index];
    }

    /**
     * Observers are told only when the set really changes, so adding a duplicate id is silent.
     */
    public void addVisitedWidget(String widgetId) {
        boolean added = visitedWidgets.add(widgetId);
        if (added) {
            setChanged();
            notifyObservers(Part.VISITED_WIDGET);
        }
    }

    public void removeVisitedWidget(String widgetId) {
        boolean removed = visitedWidgets.remove(widgetId);
        if (removed) {
            setChanged();
            notifyObservers(Part.VISITED_WIDGET);
        }
    }

    /**
     * Empties the set without notifying observers.
     */
    public void clearVisitedWidgets() {
        visitedWidgets.clear();
    }

    public boolean isWidgetVisited(String widgetId) {
        return visitedWidgets.contains(widgetId);
    }

    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers();
    }

    public enum Part {
        VISITED_WIDGET,
    }

    public static abstract class Step {
        public abstract Class<? extends Fragment> fragment();
        public abstract State getState();
        @NotNull
        public abstract List<String> getWidgetIds();

        private boolean visited = false;
        public boolean isVisited() {
            return visited;
        }
        public void setVisited(boolean visited) {
            this.visited = visited;

            for (String id : getWidgetIds()) {
                if (visited) {
                    MpDataModel.getSyiSteps().addVisitedWidget(id);
                } else {
                    MpDataModel.getSyiSteps().removeVisitedWidget(id);
                }
            }
        }

        protected State invalidOrNeutralState() {
            // An unvisited step shows NEUTRAL instead of INVALID, so errors appear only after the
            // user has been on that step.
            return !isVisited() ? State.NEUTRAL : State.INVALID;
        }

        public enum State {
            VALID, INVALID, NEUTRAL
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Step)) {
                return false;
            }

            Step other = (Step)o;
            // Two steps are equal exactly when their fragment classes are equal; hashCode uses the
            // same class.
            return fragment().equals(other.fragment());
        }

        @Override
        public int hashCode() {
            return fragment().hashCode();
        }
    }

    protected Step[] steps = new Step[]{
            new ArcStep(),
            new PicturesStep(),
            new StaticPropertiesStep(),
            new DynamicPropertiesStep(),
            new PreviewStep(new PreviewStep.PreviewStepValidator() {
                @Override
                public Step.State getState(PreviewStep previewStep) {
                    boolean allStepsAreValid = true;
                    // Stops before the last entry, the preview step itself, so its own state is
                    // not part of the check.
                    for (int i = 0; i < steps.length - 1; i++) {
                        if (steps[i].getState() != Step.State.VALID) {
                            allStepsAreValid = false;
                            break;
                        }
                    }
                    // Example: with one earlier step INVALID, an unvisited preview is NEUTRAL and
                    // a visited one INVALID.
                    return allStepsAreValid ? Step.State.VALID : !previewStep.isVisited() ? Step.State.NEUTRAL : Step.State.INVALID;
                }
            })};

    public SyiSteps(int current) {
        // Field initializers, including steps, run before this body, so setCurrent can index
        // steps; as current starts at -1 no step is marked visited here.
        setCurrent(current);
    }
}
