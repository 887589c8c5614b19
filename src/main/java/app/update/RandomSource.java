package app.update;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Function reference to Math.random()
public final class RandomSource extends FunctionReferenceImpl implements Function0
{
    /**
     * Shared instance. Its invoke() returns a Double in [0, 1).
     */
    public static final RandomSource instance = new RandomSource();

    @Override
    public Object invoke()
    {
        return Math.random();
    }

    public RandomSource()
    {
        super(0, Math.class, "random", "random()D", 0);
    }
    
}
