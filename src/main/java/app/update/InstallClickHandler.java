/*
 * Zero-argument Kotlin function that, when invoked, starts an ApkInstaller for the checker's
 * activity with the config's URL, then returns Unit.
 */
package app.update;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InstallClickHandler extends Lambda implements Function0 
{
    public final UpdateChecker checker;
    public final UpdateConfig config;

    public InstallClickHandler(UpdateChecker checker, UpdateConfig config)
    {
        // Arity 0 matches Function0.
        super(0);
        this.checker = checker;
        this.config = config;
    }

    @Override
    public Object invoke()
    {
        new ApkInstaller( this.checker.activity, this.config.url );
        return Unit.INSTANCE;
    }
    
}
