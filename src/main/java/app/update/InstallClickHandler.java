package app.update;

import c.g.b.i;

/**
 * Button callback: each call starts a fresh download and install of the configured url.
 */
public final class InstallClickHandler extends i implements c.g.a.a_2 
{
    public final UpdateChecker checker;
    public final UpdateConfig config;

    public InstallClickHandler(UpdateChecker checker, UpdateConfig config)
    {
        super(0);
        this.checker = checker;
        this.config = config;
    }

    @Override
    public Object a()
    {
        new ApkInstaller( this.checker.activity, this.config.url );
        return c.c_2.a;
    }
    
}
