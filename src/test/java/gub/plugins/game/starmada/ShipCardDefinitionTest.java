/*
 * Tests that ship cards load into ShipCardDefinition from raw bytes, from a file, or from the
 * class path, in both the "(points) Type Class [Race]" layout and the "-class" layout. They also
 * check that a card can be saved and reloaded, that it survives Java serialization, and that
 * malformed text is rejected with InvalidParameterException. Most tests read
 * examples/star-hawk.txt relative to the working directory, so they must run from the project
 * root. The main test swaps System.out and System.err and puts them back in a finally block so
 * that later tests print normally.
 */
package gub.plugins.game.starmada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gub.plugins.game.starmada.ShipCardDefinition.BatteryWeapon;
import gub.plugins.game.starmada.ShipCardDefinition.BatteryWeaponMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidParameterException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShipCardDefinitionTest {
    /** A card in the "-class" header layout, with a "[C]" battery header. */
    private static final String CLASS_CARD = "Star Hawk-class Old Empire Cruiser\n"
            + "Hull: 5 4\n"
            + "Tech Levels: 2\n"
            + "[C] Torpedo, 2/4/6, 1/4+/3/2\n"
            + "Heavy\n"
            + "[A][S]\n";

    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards, so saved
     * cards never collide or stay behind.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] exampleCard() throws IOException {
        return Files.readAllBytes(Paths.get("examples", "star-hawk.txt"));
    }

    /**
     * Uses the platform's default charset, which is enough for the ASCII text in these cards.
     */
    private static ShipCardDefinition load(String text) throws IOException {
        return ShipCardDefinition.loadDefinition(text.getBytes());
    }

    @Test
    public void mainPrintsTheLoadedCardOrAStackTrace() throws IOException {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        try {
            // Autoflush is on so that everything main prints is in the buffers before the
            // assertions read them.
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(errors, true));
            ShipCardDefinition.main(new String[] {"examples", "star-hawk.txt"});
            String expected = "Ship Loaded Successfully!!" + System.lineSeparator()
                    + ShipCardDefinition.loadDefinition(exampleCard()) + System.lineSeparator();
            assertEquals(expected, printed.toString());
            assertEquals("", errors.toString());

            // Only the stdout buffer is cleared; stderr was asserted empty just before, so the
            // later contains check sees only the second run's output.
            printed.reset();
            ShipCardDefinition.main(new String[0]);
            assertEquals("", printed.toString());
            // With no arguments main writes a stack trace to stderr instead of letting the
            // exception escape, and prints no success line.
            assertTrue(errors.toString().contains("ArrayIndexOutOfBoundsException"));
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    public void parsesEverySectionOfTheBracketLayout() throws IOException {
        ShipCardDefinition def = ShipCardDefinition.loadDefinition(exampleCard());
        assertEquals(120, def.getPointValue());
        assertEquals("Cruiser", def.getUnitType());
        assertEquals("Star Hawk", def.getClassDesignation());
        assertEquals("Empire", def.getRace());
        // Tracks come back as int arrays in the order the card lists them, here from 4 down to 1.
        assertArrayEquals(new int[] {4, 3, 2, 1}, def.getHullTrack());
        assertArrayEquals(new int[] {6, 4, 2}, def.getEngineTrack());
        assertEquals(6, def.getShields().length);
        assertEquals("Fore Starboard", def.getShields()[5].getShield());
        assertArrayEquals(new int[] {2, 1}, def.getShields()[5].getShieldStrength());
        assertArrayEquals(new int[] {3, 2, 1}, def.getShieldTrack());
        assertArrayEquals(new String[] {"A B", "B"}, def.getDamageTrack());

        assertEquals(2, def.getBatteries().length);
        BatteryWeapon a = def.getBatteries()[0];
        assertEquals("A", a.getBattery());
        // Arcs keep duplicates and their order, so two fore arcs and one port arc give three
        // entries.
        assertArrayEquals(new String[] {"F", "F", "P"}, a.getArcsOfWeapon());
        BatteryWeaponMode laser = a.getModes()[0];
        assertEquals("Laser", laser.getWeaponType());
        assertArrayEquals(new int[] {3, 6, 9}, laser.getRange());
        assertEquals(2, laser.getRateOfFire());
        assertEquals(4, laser.getAccuracy());
        assertEquals(1, laser.getImpact());
        assertEquals(1, laser.getDamage());
        assertArrayEquals(new String[] {"Piercing", "Slow"}, laser.getWeaponTraits());
        BatteryWeaponMode burst = a.getModes()[1];
        assertEquals("Burst", burst.getWeaponType());
        // A mode with no range part has a null range, and its battery line holds the mode's text
        // joined by commas with no spaces.
        assertNull(burst.getRange());
        assertEquals("Burst,1/3+/2/1", burst.getBatteryLine());
        assertArrayEquals(new String[] {"Repeating"}, burst.getWeaponTraits());
        BatteryWeapon b = def.getBatteries()[1];
        assertEquals("B", b.getBattery());
        assertArrayEquals(new int[] {6, 8, 12}, b.getModes()[0].getRange());
        assertArrayEquals(new String[] {"Homing"}, b.getModes()[0].getWeaponTraits());

        assertEquals(2, def.getSpecialTraits().length);
        assertEquals("Hangar, 2", def.getSpecialTraits()[1].toString());
    }

    @Test
    public void parsesTheClassLayout() throws IOException {
        ShipCardDefinition def = load(CLASS_CARD);
        // A card without a "(points)" prefix reports -1 as its point value.
        assertEquals(-1, def.getPointValue());
        assertEquals("Star Hawk", def.getClassDesignation());
        // Everything between "-class" and the last word is taken as the race, so "Old Empire"
        // keeps both words and "Cruiser" becomes the unit type.
        assertEquals("Old Empire", def.getRace());
        assertEquals("Cruiser", def.getUnitType());
        assertArrayEquals(new int[] {5, 4}, def.getHullTrack());
        BatteryWeapon c = def.getBatteries()[0];
        assertEquals("C", c.getBattery());
        // A mode's text joins its comma parts without spaces and puts its trait line after a
        // newline.
        assertEquals("Torpedo,2/4/6,1/4+/3/2\nHeavy", c.getModes()[0].toString());
        assertArrayEquals(new String[] {"A", "S"}, c.getArcsOfWeapon());
    }

    @Test
    public void loadsFromTheFileSystemAndTheClassPath() throws IOException {
        String expected = ShipCardDefinition.loadDefinition(exampleCard()).toString();
        assertEquals(expected, ShipCardDefinition.loadDefinition("examples", "star-hawk.txt", false).toString());
        // Both reads must match the byte load, so the same card has to be reachable as a file and
        // as a class-path resource under examples/star-hawk.txt.
        assertEquals(expected, ShipCardDefinition.loadDefinition("examples", "star-hawk.txt", true).toString());
        // A missing card fails with IOException on both paths rather than giving back null.
        assertThrows(IOException.class, () -> ShipCardDefinition.loadDefinition("examples", "missing.txt", false));
        assertThrows(IOException.class, () -> ShipCardDefinition.loadDefinition("examples", "missing.txt", true));
    }

    @Test
    public void savedCardLoadsAgainInBothLayouts() throws IOException {
        for (byte[] card : new byte[][] {exampleCard(), CLASS_CARD.getBytes()}) {
            ShipCardDefinition def = ShipCardDefinition.loadDefinition(card);
            // newFile creates an empty file, and saveDefinition then writes the card over it.
            File file = folder.newFile();
            def.saveDefinition(file.getPath());
            ShipCardDefinition again = ShipCardDefinition.loadDefinition(folder.getRoot().getPath(), file.getName(), false);
            assertEquals(def.toString(), again.toString());
            // Point value and race are checked on their own as well, next to the toString
            // comparison; for the "-class" card the -1 point value has to come back after the
            // save.
            assertEquals(def.getPointValue(), again.getPointValue());
            assertEquals(def.getRace(), again.getRace());
        }
    }

    @Test
    public void arcSummaryCountsEachArc() {
        BatteryWeapon battery = new BatteryWeapon();
        battery.setArcsOfWeapon(new String[] {"P", "F", "F"});
        // Two F arcs and one P arc give "2[F] 1[P]", with F listed first even though P leads the
        // array.
        assertEquals("2[F] 1[P]", battery.createArcSummary());
    }

    @Test
    public void loadedCardSurvivesSerialization() throws Exception {
        ShipCardDefinition def = ShipCardDefinition.loadDefinition(exampleCard());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(def);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ShipCardDefinition copy = (ShipCardDefinition) in.readObject();
        assertEquals(def.toString(), copy.toString());
        // The specials line joins the traits with "; ", so the two traits from the example card
        // come back after the round trip.
        assertTrue(copy.toString().endsWith("\nSpecials: Cloak; Hangar, 2"));
    }

    private static void assertRejected(String text, String message) {
        InvalidParameterException e = assertThrows(InvalidParameterException.class, () -> load(text));
        // Passing the real message as the assertion text shows what was thrown when the expected
        // fragment is missing.
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Test
    public void rejectsMalformedCards() {
        // Empty input ends the read before any header line and gives EOFException, not
        // InvalidParameterException.
        assertThrows(EOFException.class, () -> load(""));
        assertRejected("Star Hawk Cruiser", "-class");
        assertRejected("120) Cruiser Star Hawk [Empire]", "starting paranthese");
        assertRejected("(120 Cruiser Star Hawk [Empire]", "ending paranthese");
        assertRejected("(120) Cruiser Star Hawk [Empire", "empire/race");
        String header = "(120) Cruiser Star Hawk [Empire]\n";
        // The shared header is valid, so each case below fails only on the line that follows it.
        assertRejected(header + "Battery : Laser, 3/6/9, 2/4+/1/1", "No battery designator");
        assertRejected(header + "Battery B Laser, 3/6/9, 2/4+/1/1", "Missing the colon");
        assertRejected(header + "[AB] Laser, 3/6/9, 2/4+/1/1", "Multi-letter");
        assertRejected(header + "Weapons: 1]A[", "Weapon Damage Track");
        assertRejected(header + "Faceted Shielding: [Fore 3 2]", "separator");
    }
}
