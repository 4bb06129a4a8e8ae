/**
 * Per-kind definition bits, indexed by kind. Bit 1: physical (tile sweep, contacts with other
 * actors, the standing check). Bit 4: drawn through the fading path of paintSprite.
 */
public final class ActorDefs {

    /**
     * Sized for kinds 0 to 110, matching Game.animSets; a kind the static block never sets keeps
     * 0, so it is neither physical nor drawn through the fading path.
     */
    public static final int[] table = new int[111];

    static {
        table[1] = 1;
        table[30] = 1;
        for (int kind = 10; kind <= 29; kind++) {
            table[kind] = 1;
        }
        table[31] = 1 | 4;
        table[33] = 1;
        table[35] = 1;
        table[37] = 1;
        table[47] = 1;
    }
}
