package fun.pridafen.optimizer;

/**
 * Lets /laop configreload re-read the base settings (general, tps_control, compatibility) of the running mod.
 */
public final class GuardianBeta3Runtime {
    private GuardianBeta3Runtime() {
    }

    public static void reloadConfigs() {
        if (LaopServerOptimizer.instance != null) LaopServerOptimizer.instance.reloadConfigs();
    }
}
