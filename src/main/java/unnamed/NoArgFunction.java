/*
 * Function object taking no argument and returning a value of type R.
 */
package unnamed;

public interface NoArgFunction<R> {
    R invoke();
}
