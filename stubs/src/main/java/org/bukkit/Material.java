// Stand-in for the Bukkit API (stubs/): the materials the plug-in and its resources name.
package org.bukkit;

public enum Material {
    AIR(false),
    // Solid blocks
    STONE(true), DIRT(true), GRASS_BLOCK(true), COBBLESTONE(true), DEEPSLATE(true), GRAVEL(true),
    OBSIDIAN(true), ICE(true), MAGMA_BLOCK(true), CRACKED_STONE_BRICKS(true), OAK_LOG(true),
    OAK_PLANKS(true), OAK_LEAVES(true), BOOKSHELF(true), CHEST(true), ENDER_CHEST(true), BARREL(true),
    BARRIER(true), TNT(true), NOTE_BLOCK(true), JUKEBOX(true), COMMAND_BLOCK(true), BEACON(true),
    ANVIL(true), HOPPER(true), TARGET(true), SCAFFOLDING(true), IRON_DOOR(true), IRON_BARS(true),
    CHAIN(true), SOUL_LANTERN(true), LIGHTNING_ROD(true), END_ROD(true), EMERALD_BLOCK(true),
    REDSTONE_BLOCK(true), RED_WOOL(true), LIME_WOOL(true), LIME_CONCRETE(true), GLASS_PANE(true),
    WHITE_STAINED_GLASS_PANE(true), ORANGE_STAINED_GLASS_PANE(true), MAGENTA_STAINED_GLASS_PANE(true),
    LIGHT_BLUE_STAINED_GLASS_PANE(true), YELLOW_STAINED_GLASS_PANE(true), LIME_STAINED_GLASS_PANE(true),
    PINK_STAINED_GLASS_PANE(true), GRAY_STAINED_GLASS_PANE(true), LIGHT_GRAY_STAINED_GLASS_PANE(true),
    CYAN_STAINED_GLASS_PANE(true), PURPLE_STAINED_GLASS_PANE(true), BLUE_STAINED_GLASS_PANE(true),
    BROWN_STAINED_GLASS_PANE(true), GREEN_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true),
    BLACK_STAINED_GLASS_PANE(true),
    // Blocks that are not solid
    TORCH(false), REDSTONE_TORCH(false), POPPY(false), TRIPWIRE_HOOK(false), COMPARATOR(false),
    // Items that stack to 1
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1), DIAMOND_SHOVEL(1),
    IRON_PICKAXE(1), DIAMOND_PICKAXE(1), IRON_AXE(1), DIAMOND_AXE(1), BOW(1), CROSSBOW(1), TRIDENT(1),
    SHIELD(1), ELYTRA(1), IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1), GOLDEN_HELMET(1),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1), WATER_BUCKET(1),
    LAVA_BUCKET(1), TOTEM_OF_UNDYING(1), ENCHANTED_BOOK(1), WRITABLE_BOOK(1), KNOWLEDGE_BOOK(1),
    // Items that stack to 16
    ENDER_PEARL(16),
    // Items that stack to 64
    ARROW, BREAD, APPLE, COOKED_BEEF, COOKED_CHICKEN, GOLDEN_CARROT, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE,
    CHORUS_FRUIT, COAL, IRON_NUGGET, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, DIAMOND, EMERALD, QUARTZ,
    REDSTONE, EXPERIENCE_BOTTLE, PAPER, BOOK, NAME_TAG, CLOCK, ENDER_EYE, FEATHER, GUNPOWDER, SLIME_BALL,
    BLAZE_ROD, BLAZE_POWDER, FIRE_CHARGE, FIREWORK_ROCKET, FIREWORK_STAR, GLOWSTONE_DUST, GLOW_INK_SAC,
    LIME_DYE, GRAY_DYE, YELLOW_DYE, RED_DYE, AMETHYST_SHARD, ECHO_SHARD, PRISMARINE_SHARD,
    PHANTOM_MEMBRANE, NAUTILUS_SHELL, HEART_OF_THE_SEA, NETHER_STAR, END_CRYSTAL, RECOVERY_COMPASS,
    ITEM_FRAME, PAINTING, LEAD;

    private final int maxStackSize;
    private final boolean block;
    private final boolean solid;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
        this.block = false;
        this.solid = false;
    }

    Material(boolean solid) {
        this.maxStackSize = 64;
        this.block = true;
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
