// Stand-in for the host (JEI), not part of the mod: only what the mod calls.
package mezz.jei.api.ingredients;

/** A kind of ingredient JEI lists. */
public interface IIngredientType<T> {
}
