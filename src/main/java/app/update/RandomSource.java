package app.update;

import c.g.b.g;

// Function reference to Math.random()
public final class RandomSource extends g implements c.g.a.a_2
{
    /**
     * Shared instance. Its a() returns a Double in [0, 1).
     */
    public static final RandomSource instance = new RandomSource();

    @Override
    public Object a()
    {
        return Math.random();
    }

    public RandomSource()
    {
        super(0, Math.class, "random", "random()D", 0);
    }
    
}
