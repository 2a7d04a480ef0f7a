/*
 * Holds one long in a public, mutable field set by the constructor.
 */
package newagent;

public class Index
{
    public Index(long i)
    {
        index = i;
    }

    public long index;
}
