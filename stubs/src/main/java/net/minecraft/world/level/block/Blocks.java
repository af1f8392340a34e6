// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The vanilla blocks the mod names, plus the plain ones a flat test level is made of. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(VoxelShape.EMPTY, false, false, Set.of()));
    public static final Block STONE = plain("stone");
    public static final Block DIRT = plain("dirt");
    public static final Block GRASS_BLOCK = plain("grass_block");
    /**
     * Oak log and grass block have no state properties here, unlike the game's axis and snowy
     * properties.
     */
    public static final Block OAK_LOG = plain("oak_log");
    public static final Block BELL = register("bell", new Block(VoxelShape.BLOCK, true, false, Set.of()));
    public static final Block ANVIL = register("anvil", new AnvilBlock());
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new AnvilBlock());
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new AnvilBlock());
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock());
    /**
     * Smithing and fletching tables reuse the crafting-table class here; the game gives each its
     * own subclass, and its fletching table opens no menu.
     */
    public static final Block SMITHING_TABLE = register("smithing_table", new CraftingTableBlock());
    public static final Block FLETCHING_TABLE = register("fletching_table", new CraftingTableBlock());
    public static final Block FURNACE = register("furnace", new AbstractFurnaceBlock() { });
    public static final Block SMOKER = register("smoker", new AbstractFurnaceBlock() { });
    public static final Block BLAST_FURNACE = register("blast_furnace", new AbstractFurnaceBlock() { });
    public static final Block LECTERN = register("lectern", new LecternBlock());
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock());
    public static final Block CAULDRON = register("cauldron", new CauldronBlock());
    public static final Block COMPOSTER = register("composter", new ComposterBlock());
    public static final Block LOOM = register("loom", new LoomBlock());
    public static final Block STONECUTTER = register("stonecutter", new StonecutterBlock());
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new CartographyTableBlock());
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block RED_BED = register("red_bed", new BedBlock());
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock());

    private Blocks() {
    }

    public static void bootstrap() {
    }

    private static Block plain(String id) {
        return register(id, new Block(VoxelShape.BLOCK, false, false, Set.of()));
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
