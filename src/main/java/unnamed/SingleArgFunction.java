/*
 * Function object taking one value of type P and returning R.
 */
package unnamed;

public interface SingleArgFunction<P, R> {
    R invoke(P value);
}
