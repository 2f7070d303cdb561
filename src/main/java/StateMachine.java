/**
 * Holds the current state as a short and routes per-state callbacks. dispatchTick, dispatchLeave
 * and dispatchAux each switch on state and call the matching abstract hook, which a subclass
 * implements. Transitions here are only requested: reset, setStateVia and setState record
 * nextState, raise needsRefresh and post event 42 through KeyState. None of these three assigns
 * state. Within this class only the constructor writes state, setting it to 0, so the switch to
 * nextState and the order of leave, tick and aux calls rest with whatever code drives these
 * methods.
 */
public abstract class StateMachine {
    /**
     * Read by all three dispatch methods to pick a hook.
     */
    public short state;
    /**
     * No method in this class reads or writes previousState.
     */
    public short previousState;
    public short nextState;
    /**
     * reset copies this into nextState, so it must hold the wanted target before reset is called;
     * it starts as 0.
     */
    public short defaultState;
    /**
     * Written by reset, which sets 4, and by setStateVia; setState leaves whatever value was there
     * before.
     */
    public short viaState;
    /**
     * Starts false and is set back to false only by reset; setStateVia and setState leave it as it
     * is.
     */
    public boolean stateChanged = false;
    /**
     * True after reset and setStateVia, false after setState.
     */
    public boolean pendingTransition;
    /**
     * Set true by all three request methods; nothing in this class clears it.
     */
    public boolean needsRefresh;

    /**
     * Queues a return to defaultState with viaState 4, that is with no state between. Event 42 is
     * posted so that the run loop performs the change on its next pass.
     */
    public final void reset() {
        this.nextState = this.defaultState;
        this.viaState = 4;
        this.pendingTransition = true;
        this.needsRefresh = true;
        KeyState.post(42);
        this.stateChanged = false;
    }

    public final void setStateVia(final short nextState, final short viaState) {
        this.nextState = nextState;
        this.pendingTransition = true;
        this.needsRefresh = true;
        this.viaState = viaState;
        // The post comes after the fields are written, so any handling of event 42 sees the new
        // nextState and viaState.
        KeyState.post(42);
    }

    /**
     * Unlike setStateVia, this leaves pendingTransition false and does not change viaState.
     */
    public final void setState(final short nextState) {
        this.nextState = nextState;
        this.pendingTransition = false;
        this.needsRefresh = true;
        KeyState.post(42);
    }

    public StateMachine() {
        super();

        // State 0 has no case in any dispatch method, so calling them before another state is
        // assigned runs no hook.
        this.state = 0;
    }

    public final void dispatchTick() {
        // Cases cover 1 to 3, 5 to 34, 39 and 40; any other value, including 0, 4 and 35 to 38,
        // falls through with no hook run.
        switch(state) {
            case 1: { onTick1(); break; }
            case 2: { onTick2(); break; }
            case 3: { onTick3(); break; }
            case 5: { onTick5(); break; }
            case 6: { onTick6(); break; }
            case 7: { onTick7(); break; }
            case 8: { onTick8(); break; }
            case 9: { onTick9(); break; }
            case 10: { onTick10(); break; }
            case 11: { onTick11(); break; }
            case 12: { onTick12(); break; }
            case 13: { onTick13(); break; }
            case 14: { onTick14(); break; }
            case 15: { onTick15(); break; }
            case 16: { onTick16(); break; }
            case 17: { onTick17(); break; }
            case 18: { onTick18(); break; }
            case 19: { onTick19(); break; }
            case 20: { onTick20(); break; }
            case 21: { onTick21(); break; }
            case 22: { onTick22(); break; }
            case 23: { onTick23(); break; }
            case 24: { onTick24(); break; }
            case 25: { onTick25(); break; }
            case 26: { onTick26(); break; }
            case 27: { onTick27(); break; }
            case 28: { onTick28(); break; }
            case 29: { onTick29(); break; }
            case 30: { onTick30(); break; }
            case 31: { onTick31(); break; }
            case 32: { onTick32(); break; }
            case 33: { onTick33(); break; }
            case 34: { onTick34(); break; }
            case 39: { onTick39(); break; }
            case 40: { onTick40(); break; }
        }
    }

    public final void dispatchLeave() {
        // Unlike dispatchTick there is no case 39, so a state of 39 runs a tick hook but no leave
        // hook.
        switch(state) {
            case 1: { onLeave1(); break; }
            case 2: { onLeave2(); break; }
            case 3: { onLeave3(); break; }
            case 5: { onLeave5(); break; }
            case 6: { onLeave6(); break; }
            case 7: { onLeave7(); break; }
            case 8: { onLeave8(); break; }
            case 9: { onLeave9(); break; }
            case 10: { onLeave10(); break; }
            case 11: { onLeave11(); break; }
            case 12: { onLeave12(); break; }
            case 13: { onLeave13(); break; }
            case 14: { onLeave14(); break; }
            case 15: { onLeave15(); break; }
            case 16: { onLeave16(); break; }
            case 17: { onLeave17(); break; }
            case 18: { onLeave18(); break; }
            case 19: { onLeave19(); break; }
            case 20: { onLeave20(); break; }
            case 21: { onLeave21(); break; }
            case 22: { onLeave22(); break; }
            case 23: { onLeave23(); break; }
            case 24: { onLeave24(); break; }
            case 25: { onLeave25(); break; }
            case 26: { onLeave26(); break; }
            case 27: { onLeave27(); break; }
            case 28: { onLeave28(); break; }
            case 29: { onLeave29(); break; }
            case 30: { onLeave30(); break; }
            case 31: { onLeave31(); break; }
            case 32: { onLeave32(); break; }
            case 33: { onLeave33(); break; }
            case 34: { onLeave34(); break; }
            case 40: { onLeave40(); break; }
        }
    }

    public final void dispatchAux() {
        // Only states 1, 8, 25 and 40 have an aux hook; in every other state this call does
        // nothing.
        switch(state) {
            case 1: { onAux1(); break; }
            case 8: { onAux8(); break; }
            case 25: { onAux25(); break; }
            case 40: { onAux40(); break; }
        }
    }

    /**
     * Every hook is abstract, so a concrete subclass must implement each one, even for a state
     * where it has nothing to do.
     */
    public abstract void onTick1();
    public abstract void onTick2();
    public abstract void onTick3();
    public abstract void onTick5();
    public abstract void onTick6();
    public abstract void onTick7();
    public abstract void onTick8();
    public abstract void onTick9();
    public abstract void onTick10();
    public abstract void onTick11();
    public abstract void onTick12();
    public abstract void onTick13();
    public abstract void onTick14();
    public abstract void onTick15();
    public abstract void onTick16();
    public abstract void onTick17();
    public abstract void onTick18();
    public abstract void onTick19();
    public abstract void onTick20();
    public abstract void onTick21();
    public abstract void onTick22();
    public abstract void onTick23();
    public abstract void onTick24();
    public abstract void onTick25();
    public abstract void onTick26();
    public abstract void onTick27();
    public abstract void onTick28();
    public abstract void onTick29();
    public abstract void onTick30();
    public abstract void onTick31();
    public abstract void onTick32();
    public abstract void onTick33();
    public abstract void onTick34();
    public abstract void onTick39();
    public abstract void onTick40();

    public abstract void onLeave1();
    public abstract void onLeave2();
    public abstract void onLeave3();
    public abstract void onLeave5();
    public abstract void onLeave6();
    public abstract void onLeave7();
    public abstract void onLeave8();
    public abstract void onLeave9();
    public abstract void onLeave10();
    public abstract void onLeave11();
    public abstract void onLeave12();
    public abstract void onLeave13();
    public abstract void onLeave14();
    public abstract void onLeave15();
    public abstract void onLeave16();
    public abstract void onLeave17();
    public abstract void onLeave18();
    public abstract void onLeave19();
    public abstract void onLeave20();
    public abstract void onLeave21();
    public abstract void onLeave22();
    public abstract void onLeave23();
    public abstract void onLeave24();
    public abstract void onLeave25();
    public abstract void onLeave26();
    public abstract void onLeave27();
    public abstract void onLeave28();
    public abstract void onLeave29();
    public abstract void onLeave30();
    public abstract void onLeave31();
    public abstract void onLeave32();
    public abstract void onLeave33();
    public abstract void onLeave34();
    public abstract void onLeave40();

    public abstract void onAux1();
    public abstract void onAux8();
    public abstract void onAux25();
    public abstract void onAux40();
}
