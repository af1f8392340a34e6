// Stand-in for the host (JEI), not part of the mod: only what the mod calls.
package mezz.jei.api.runtime;

/** JEI's running state: here only its ingredient list. */
public class IJeiRuntime {
    private final IIngredientManager ingredients = new IIngredientManager();

    public IIngredientManager getIngredientManager() {
        return ingredients;
    }
}
