/*
 * One entry of a ship card's "Specials:" line, such as "Cloak" or "Hangar, 2".
 */
package gub.plugins.game.starmada;

import java.io.Serializable;

public class SpecialTrait implements Serializable{
    static final long serialVersionUID = 8166493632062543L;
    private String trait;

    /**
     * Keeps the trimmed text of one ';'-separated piece, so " Hangar, 2" gives "Hangar, 2".
     */
    public static SpecialTrait createSpecialTrait(String str) {
        SpecialTrait special = new SpecialTrait();
        special.trait = str.trim();
        return special;
    }

    /**
     * Gives back the text as it was read, without the spaces around it.
     */
    public String toString() {
        return trait;
    }
}
