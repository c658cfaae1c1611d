package icepick;

/**
 * Stand-in for Icepick's Bundler (icepick 3.x runtime). The tree's injectors register no bundler;
 * the type only fills the maps they hand to Injector.Helper.
 */
public interface Bundler<T> {
}
