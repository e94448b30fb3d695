/*
 * Reads a ship card from plain text into a ShipCardDefinition and writes it back out as text. The
 * private loadDefinition parses the first line as a header in one of two layouts. It then routes
 * each later line by its prefix to fill the hull, engine, shield, damage and special fields. A
 * battery entry spans several lines: a header line creates a BatteryWeapon, the following lines
 * without '[' feed its traits, and the first line with '[' supplies its arcs and completes it.
 * toString emits the same labelled sections, and the nested ShieldFacet, BatteryWeapon and
 * BatteryWeaponMode each parse and print their own fragment of a line.
 */
package gub.plugins.game.starmada;

import gub.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import pd.pfranz.util.ReaderUtil;

/**
 * Parsed card data; every array field stays null until its labelled line is read, and toString
 * leaves out the section of any null field.
 */
public class ShipCardDefinition implements Serializable{
    static final long serialVersionUID = 8146493632022543L;
    /**
     * Set to -1 when the header uses the "-class" layout; toString relies on the sign to choose
     * which header layout to write. In the bracket layout, text in the parentheses that is not an
     * integer leaves the default 0.
     */
    private int pointValue;
    private String classDesignation;
    private String unitType;
    private String race;
    /**
     * Hull, engine and shield tracks come from whitespace-separated integers, so any non-numeric
     * entry makes loading throw NumberFormatException.
     */
    private int[] hullTrack;
    private int[] engineTrack;
    private int[] shieldTrack;
    /**
     * Built from at most the first six bracketed groups of the "Faceted Shielding:" line; groups
     * after the sixth go to shieldTrack instead.
     */
    private ShieldFacet[] shields;
    private SpecialTrait[] specialTraits;
    private BatteryWeapon[] batteries;
    /**
     * The text inside each bracket of the "Weapons:" line, kept as strings and not parsed further.
     */
    private String[] damageTrack;
    
    /**
     * Trims and parses each element in order, so {" 3", "4 "} gives {3, 4}. A null input returns
     * null, an empty array returns an empty array, and a non-numeric element throws
     * NumberFormatException.
     */
    public static int[] convertToIntArray(String[] str) {
        if (str == null) {
            return null;
        }
        int[] result = new int[str.length];
        for (int i = 0; i < str.length; i++) {
            result[i] = Integer.valueOf(str[i].trim());
        }
        return result;
    }

    /**
     * The InputStreamReader is built without a charset, so the bytes are decoded with the platform
     * default encoding.
     */
    public static ShipCardDefinition loadDefinition(byte[] bytes) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
        return loadDefinition(reader);
    }

    /**
     * Both the path lookup and the reader creation get the same loadAsResource flag, so the two
     * always agree on whether the path is a resource or a file. The reader is closed when the
     * load ends, also when parsing throws.
     */
    public static ShipCardDefinition loadDefinition(String baseDir, String filename, boolean loadAsResource) throws IOException{
        try (BufferedReader reader = new BufferedReader(ReaderUtil.getReader(Util.getFullPath(baseDir, filename, loadAsResource), loadAsResource))) {
            return loadDefinition(reader);
        }
    }

    /**
     * Reads the header line first, then consumes the rest of the reader line by line. Lines that
     * match no known prefix, and are read while no battery is open, are ignored.
     */
    private static ShipCardDefinition loadDefinition(BufferedReader reader) throws IOException{
        ShipCardDefinition def = new ShipCardDefinition();
        String line = reader.readLine();
        // Empty input is rejected here because every later step needs a header line.
        if (line == null) {
            throw new EOFException("The definition file is an empty file.");
        }
        
        line = line.trim();
        // A '(' or '[' anywhere in the header selects the layout "(points) unitType class words
        // [race]". Otherwise the header must look like "Class-class race words unitType".
        if ((line.indexOf("[") >= 0) || (line.indexOf("(") >= 0)) {
            // Tokens are split on single spaces only. The points must sit inside the first token,
            // as in "(120)".
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            if (tokenizer.hasMoreTokens()) {
                String l = tokenizer.nextToken();
                int start = l.indexOf("(");
                if (start < 0) {
                    throw new InvalidParameterException("Missing the starting paranthese from first line");
                }
                int index = l.indexOf(")");
                // Rejects a missing ')' and also a ')' that comes before the '('.
                if ((index < 0) || (start > index)) {
                    throw new InvalidParameterException("Missing the ending paranthese from first line");
                }
                String value = l.substring(start+1, index).trim();
                try {
                    def.setPointValue(Integer.valueOf(value));
                }catch(Exception e) {}
            }
            
            // The second token is taken whole as the unit type.
            if (tokenizer.hasMoreTokens()) {
                String l = tokenizer.nextToken();
                def.setUnitType(l);
            }
            
            // The loop holds each token in last until it reads the next one, so only the middle
            // tokens reach the builder. For "(120) Cruiser Star Hawk [Empire]", the builder ends
            // as "Star Hawk" and last is "[Empire]".
            StringBuilder builder = new StringBuilder();
            String last = null;
            while (tokenizer.hasMoreTokens()) {
                if (last != null) {
                    if (builder.length() > 0) {
                        builder.append(' ');
                    }
                    builder.append(last);
                }
                last = tokenizer.nextToken();
            }
            def.setClassDesignation(builder.toString());
            
            // Only the final token is checked for a race. A bracketed race therefore has to be one
            // word with no spaces; otherwise its parts fall through and join the class
            // designation.
            if ((last != null) && (last.indexOf('[') >= 0)) {
                int start = last.indexOf('[');
                int index = last.indexOf(']');
                if ((start > index) || (start < 0) || (index < 0)) {
                    throw new InvalidParameterException("Missing the empire/race parameter (looking for brackets) from first line");
                }
                def.setRace(last.substring(start+1, index));
            }
            else if (last != null) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(last);
                def.setClassDesignation(builder.toString());
            }
            
        }
        else {
            // Example: "Star Hawk-class Old Empire Cruiser" gives the class "Star Hawk". The
            // trailing words go through the same hold-back loop, so "Cruiser" becomes the unit
            // type and "Old Empire" the race.
            int index = line.indexOf("-class");
            if (index < 0) {
                throw new InvalidParameterException("Missing the -class from first line");
            }
            def.setClassDesignation(line.substring(0, index).trim());
            StringTokenizer tokenizer = new StringTokenizer(line.substring(index+"-class".length()).trim(), " ");
            StringBuilder builder = new StringBuilder();
            String last = null;
            while (tokenizer.hasMoreTokens()) {
                if (last != null) {
                    if (builder.length() > 0) {
                        builder.append(' ');
                    }
                    builder.append(last);
                }
                last = tokenizer.nextToken();
            }
            if (last != null) {
                def.setUnitType(last);
            }
            def.setRace(builder.toString());
            // The -1 marks this layout so toString can write the "-class" header back.
            def.setPointValue(-1);
        }
        // A non-null btty means a battery header has been read and its arcs line has not arrived
        // yet.
        BatteryWeapon btty = null;
        List<BatteryWeapon> bttyWeapons = new ArrayList<BatteryWeapon>();
        while((line = reader.readLine()) != null) {
            line = line.trim();
            // The colon position is taken before the battery check because the "X:" and "Battery
            // X:" header tests below both use it.
            int index = line.indexOf(":");
            // While a battery is open, every line belongs to it, whatever its prefix. A line with
            // '[' gives the arcs and closes the battery. Any other line replaces the traits set so
            // far. A battery whose arcs line never arrives is not added to the result.
            if (btty != null) {
                // we are processing battery lines
                if (line.indexOf("[") >= 0) {
                    btty.processArcs(line);
                    bttyWeapons.add(btty);
                    btty = null;
                    continue;
                }
                else {
                    btty.processTraits(line);
                    continue;
                }
            }
            
            // A colon at position 1 means a one-character designator such as "A: Laser ...".
            // Labelled lines like "Hull:" put the colon later, so they do not match here.
            if (index == 1) {
                String batteryLetter = line.substring(0, 1);
                btty = BatteryWeapon.createBatteryWeapon(line.substring(2).trim());
                btty.setBattery(batteryLetter);
            }
            else if (line.startsWith("Battery ")) {
                if (index < 0) {
                    throw new InvalidParameterException("Missing the colon to end the Battery header. (e.g. Battery X:)");
                }
                // The designator is the single character just before the colon, as in "Battery
                // B:". A space there means no letter was given.
                String batteryLetter = line.substring(index-1, index);
                if (batteryLetter.equals(" ")) {
                    throw new InvalidParameterException("No battery designator has been specified.");
                }
                btty = BatteryWeapon.createBatteryWeapon(line.substring(index+1).trim());
                btty.setBattery(batteryLetter);
            }
            else if (line.startsWith("[")) {
                index = line.indexOf("]");
                String batteryLetter = line.substring(1, index).trim();
                if (batteryLetter.length() > 1) {
                    throw new InvalidParameterException("Multi-letter are not supported");
                }
                btty = BatteryWeapon.createBatteryWeapon(line.substring(index+1).trim());
                btty.setBattery(batteryLetter);
            }
            else if (line.startsWith("Tech Levels")) {
                continue;
            }
            else if (line.startsWith("Hull:")) {
                // Example: "Hull: 4 3 2 1" gives hullTrack {4, 3, 2, 1}.
                StringTokenizer splitter = new StringTokenizer(line.substring("Hull:".length()).trim(), " ");
                List<String> hulls = new ArrayList<String>();
                while (splitter.hasMoreTokens()) {
                    hulls.add(splitter.nextToken());
                }
                def.setHullTrack(convertToIntArray(hulls.toArray(new String[0])));
            }
            else if (line.startsWith("Engines:")) {
                // Parsed the same way as the hull line, for example "Engines: 6 4 2" gives {6, 4,
                // 2}.
                StringTokenizer splitter = new StringTokenizer(line.substring("Engines:".length()).trim(), " ");
                List<String> engines = new ArrayList<String>();
                while (splitter.hasMoreTokens()) {
                    engines.add(splitter.nextToken());
                }
                def.setEngineTrack(convertToIntArray(engines.toArray(new String[0])));
            }
            else if (line.startsWith("Specials:")) {
                // Specials are separated by ';' so a single special may contain commas or spaces.
                // Each piece goes untrimmed to SpecialTrait.createSpecialTrait.
                StringTokenizer splitter = new StringTokenizer(line.substring("Specials:".length()).trim(), ";");
                List<SpecialTrait> traits = new ArrayList<SpecialTrait>();
                while (splitter.hasMoreTokens()) {
                    traits.add(SpecialTrait.createSpecialTrait(splitter.nextToken()));
                }
                def.setSpecialTraits(traits.toArray(new SpecialTrait[0]));
            }
            else if (line.startsWith("Weapons:")) {
                // Characters are collected until each ']', and only the text between that group's
                // brackets is kept. Any numbering before '[' is dropped, so "1[A B] 2[C]" gives
                // {"A B", "C"}.
                StringBuilder buf = new StringBuilder(line.substring("Weapons:".length()).trim());
                StringBuilder weaponTrack = new StringBuilder();
                List<String> weaponDamageTrack = new ArrayList<String>();
                for (int i = 0; i < buf.length(); i++) {
                    char ch = buf.charAt(i);
                    weaponTrack.append(ch);
                    if (ch == ']') {
                        String str = weaponTrack.toString().trim();
                        int startIndex = str.indexOf("[");
                        int lastIndex = str.indexOf("]");
                        if ((lastIndex < 0) || (startIndex < 0) ||  (startIndex > lastIndex)) {
                            throw new InvalidParameterException("Weapon Damage Track Entry Brackets are missing or in the wrong order.");
                        }
                        weaponDamageTrack.add(str.substring(startIndex+1, lastIndex).trim());
                        weaponTrack = new StringBuilder();
                    }
                    def.setDamageTrack(weaponDamageTrack.toArray(new String[0]));
                }
            }
            else if (line.startsWith("Faceted Shielding:")){
                // Uses the same scan per ']' as the Weapons line. The first six groups, such as
                // "[Fore: 3 2]", each become a ShieldFacet.
                StringBuilder buf = new StringBuilder(line.substring("Faceted Shielding:".length()).trim());
                StringBuilder facet = new StringBuilder();
                List<ShieldFacet> shields = new ArrayList<ShieldFacet>();
                for (int i = 0; i < buf.length(); i++) {
                    char ch = buf.charAt(i);
                    facet.append(ch);
                    if (ch == ']') {
                       if (shields.size() < 6) { 
                           // we have not read in 6 shield array yet
                            ShieldFacet f = ShieldFacet.createFacet(facet.toString());
                            shields.add(f);
                            facet = new StringBuilder();
                       }
                       else {
                           // we have read in 6 shield facets
                           String str = facet.toString();
                           int startIndex = str.indexOf("[");
                           int lastIndex = str.indexOf("]");
                           if ((lastIndex < 0) || (startIndex < 0) ||  (startIndex > lastIndex)) {
                               throw new InvalidParameterException("Shield Track Brackets are missing or in the wrong order.");
                           }
                           StringTokenizer splitter = new StringTokenizer(str.substring(startIndex+1, lastIndex).trim(), " ");
                           List<String> shieldTrack = new ArrayList<String>();
                           while (splitter.hasMoreTokens()) {
                               shieldTrack.add(splitter.nextToken());
                           }
                           def.setShieldTrack(convertToIntArray(shieldTrack.toArray(new String[0])));
                       }
                    }
                }
                // Set even when no facet was found, in which case shields becomes an empty array
                // and not null.
                def.setShields(shields.toArray(new ShieldFacet[0]));
            }
        }
        // Only batteries that reached their arcs line are stored, in the order they were closed;
        // with none, this is an empty array.
        def.setBatteries(bttyWeapons.toArray(new BatteryWeapon[0]));
        return def;
    }

    /**
     * Writes toString plus a trailing newline with a FileWriter, which uses the default encoding.
     * The finally block closes the file even if a write throws.
     */
    public void saveDefinition(String filename) throws IOException {
        Writer writer = new FileWriter(filename);
        try {
            writer.write(toString());
            writer.write("\n");
        }
        finally {
            writer.close();
        }
    }
    
    /**
     * Builds the card text section by section: header, Hull, Engines, Faceted Shielding, Weapons,
     * batteries, then Specials. A section is written only when its field is non-null.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A negative point value selects the "-class" header; zero or above selects the
        // parenthesised header.
        if (getPointValue() < 0) {
            builder.append(getClassDesignation());
            builder.append("-class ");
            builder.append(getRace());
            builder.append(" ");
            builder.append(getUnitType());
        }
        else {
            // For pointValue 120, unit "Cruiser", class "Star Hawk" and race "Empire", this writes
            // "(120) Cruiser Star Hawk [Empire]", which the parser reads back. With no race, the
            // bracketed part is left out.
            builder.append("(");
            builder.append(getPointValue());
            builder.append(") ");
            builder.append(getUnitType());
            builder.append(" ");
            builder.append(getClassDesignation());
            if (getRace() != null) {
                builder.append(" [");
                builder.append(getRace());
                builder.append("]");
            }
        }
        if (getHullTrack() != null) {
            builder.append("\nHull: ");
            for (int i = 0; i < getHullTrack().length; i++) {
                if (i > 0) {
                    builder.append(" ");
                }
                builder.append(getHullTrack()[i]);
            }
        }
        if (getEngineTrack() != null) {
            builder.append("\nEngines: ");
            for (int i = 0; i < getEngineTrack().length; i++) {
                if (i > 0) {
                    builder.append(" ");
                }
                builder.append(getEngineTrack()[i]);
            }
        }
        if (getShields() != null) {
            builder.append("\nFaceted Shielding: ");
            for (int i = 0; i < getShields().length; i++) {
                if (i > 0) {
                    builder.append(" ");
                }
                builder.append(getShields()[i].toString());
            }
            // The shield track comes out as one extra bracket group after the facets, and only
            // when shields itself is non-null.
            if (getShieldTrack() != null) {
                builder.append(" [");
                for (int i = 0; i < getShieldTrack().length; i++) {
                    if (i > 0) {
                        builder.append(" ");
                    }
                    builder.append(getShieldTrack()[i]);
                }
                builder.append("]");
            }
        }
        if (getDamageTrack() != null) {
            builder.append("\nWeapons: ");
            for (int i = 0; i < getDamageTrack().length; i++) {
                if (i > 0) {
                    builder.append(" ");
                }
                // Entries are numbered from 1 in front of each bracket; the parser drops these
                // numbers when reading them back.
                builder.append(i+1);
                builder.append("[");
                builder.append(getDamageTrack()[i]);
                builder.append("]");
            }
        }
        if (getBatteries() != null) {
            for (int i = 0; i < getBatteries().length; i++) {
                // Each battery block starts after a blank line, and BatteryWeapon.toString
                // supplies its own header, traits and arcs lines.
                builder.append("\n\n");
                builder.append(getBatteries()[i].toString());
            }
        }
        if (getSpecialTraits() != null) {
            builder.append("\nSpecials: ");
            for (int i = 0; i < getSpecialTraits().length; i++) {
                if (i > 0) {
                    // Specials are joined with "; ", which matches the ';' the parser splits on.
                    builder.append("; ");
                }
                builder.append(getSpecialTraits()[i].toString());
            }
        }
        return builder.toString();
    }

    public int getPointValue() {
        return pointValue;
    }

    public void setPointValue(int pointValue) {
        this.pointValue = pointValue;
    }

    public String getClassDesignation() {
        return classDesignation;
    }

    public void setClassDesignation(String classDesignation) {
        this.classDesignation = classDesignation;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public int[] getHullTrack() {
        return hullTrack;
    }

    public void setHullTrack(int[] hullTrack) {
        this.hullTrack = hullTrack;
    }

    public int[] getEngineTrack() {
        return engineTrack;
    }

    public void setEngineTrack(int[] engineTrack) {
        this.engineTrack = engineTrack;
    }

    public int[] getShieldTrack() {
        return shieldTrack;
    }

    public void setShieldTrack(int[] shieldTrack) {
        this.shieldTrack = shieldTrack;
    }

    public ShieldFacet[] getShields() {
        return shields;
    }

    public void setShields(ShieldFacet[] shields) {
        this.shields = shields;
    }

    public String[] getDamageTrack() {
        return damageTrack;
    }

    public void setDamageTrack(String[] damageTrack) {
        this.damageTrack = damageTrack;
    }

    public SpecialTrait[] getSpecialTraits() {
        return specialTraits;
    }

    public void setSpecialTraits(SpecialTrait[] specialTraits) {
        this.specialTraits = specialTraits;
    }

    public BatteryWeapon[] getBatteries() {
        return batteries;
    }

    public void setBatteries(BatteryWeapon[] batteries) {
        this.batteries = batteries;
    }

    /**
     * One facet written as "[name: n n ...]", holding the facet name and its strength values.
     */
    public static class ShieldFacet implements Serializable{
        static final long serialVersionUID = 8166493632022543L;
        private String shield;
        private int[] shieldStrength;
        
        /**
         * Uses only the first '[' and the first ']' in str. For "[Fore: 3 2 1]" the name is "Fore"
         * and the strengths are {3, 2, 1}. A missing colon throws, and nothing after the colon
         * gives an empty strength array.
         */
        static ShieldFacet createFacet(String str) {
            ShieldFacet facet = new ShieldFacet();
            int start = str.indexOf("[");
            int last = str.indexOf("]");
            if ((last < 0) || (start < 0) || (start > last)) {
                throw new InvalidParameterException("Shield Facet Brackets are missing or in the wrong order.");
            }
            String strFacet = str.substring(start+1, last).trim();
            last = strFacet.indexOf(":");
            if (last < 0) {
                throw new InvalidParameterException("Shield Facet separator (the colon) is missing from the facet definition.");
            }
            facet.setShield(strFacet.substring(0, last).trim());
            StringTokenizer splitter = new StringTokenizer(strFacet.substring(last+1).trim(), " ");
            List<String> shields = new ArrayList<String>();
            while (splitter.hasMoreTokens()) {
                shields.add(splitter.nextToken());
            }
            facet.setShieldStrength(convertToIntArray(shields.toArray(new String[0])));
            return facet;
        }
        
        /**
         * Writes "[Fore:3 2 1]" with no space after the colon; a null strength array gives
         * "[Fore:]".
         */
        public String toString() {
            StringBuilder builder =new StringBuilder();
            builder.append("[");
            builder.append(getShield());
            builder.append(":");
            if (getShieldStrength() != null) {
                for (int i = 0; i < shieldStrength.length; i++) {
                    if ( i > 0 ) {
                        builder.append(" ");
                    }
                    builder.append(shieldStrength[i]);
                }
            }
            builder.append("]");
            return builder.toString();
        }
        
        public String getShield() {
            return shield;
        }
    
        public void setShield(String shield) {
            this.shield = shield;
        }
    
        public int[] getShieldStrength() {
            return shieldStrength;
        }
    
        public void setShieldStrength(int[] shieldStrength) {
            this.shieldStrength = shieldStrength;
        }
    }
    
    
    /**
     * A battery with its designator, its arc list, and one or two firing modes.
     */
    public static class BatteryWeapon implements Serializable{
        static final long serialVersionUID = 8166493632042543L;
        private String battery;
        private String[] arcsOfWeapon;
        private BatteryWeaponMode[] modes;
        
        /**
         * Splits at the first "//". The part before it is the primary mode, parsed with its range
         * field; the part after is a second mode parsed without one. For example, "Laser TL2,
         * 3/6/9, 2/4+/1/1 // Burst, 1/3+/2/1" gives two modes, and the second has rateOfFire 1,
         * accuracy 3, impact 2 and damage 1.
         */
        public static BatteryWeapon createBatteryWeapon(String str) {
            BatteryWeapon wpn = new BatteryWeapon();
            int modeSeparatorIndex = str.indexOf("//");
            String firstMode = null;
            String secondMode = null;
            BatteryWeaponMode[] weaponModes = null;
            if (modeSeparatorIndex >= 0) {
                firstMode = str.substring(0, modeSeparatorIndex);
                secondMode = str.substring(modeSeparatorIndex+2).trim();
                weaponModes = new BatteryWeaponMode[2];
            }
            else {
                firstMode = str.trim();
                weaponModes = new BatteryWeaponMode[1];
            }
            weaponModes[0] = BatteryWeaponMode.createBatteryWeaponMode(firstMode, true);
            if (secondMode != null) {
                weaponModes[1] = BatteryWeaponMode.createBatteryWeaponMode(secondMode, false);
            }
            wpn.setModes(weaponModes);
            return wpn;
        }
        
        /**
         * The text after "//" loses everything up to its first colon, which drops a label such as
         * the "D.Mode:" that toString writes. A line with "//" needs a battery built with two
         * modes, because it indexes modes[1].
         */
        public void processTraits(String str) {
            int modeSeparatorIndex = str.indexOf("//");
            String firstMode = null;
            String secondMode = null;
            BatteryWeaponMode[] weaponModes = getModes();
            if (modeSeparatorIndex >= 0) {
                firstMode = str.substring(0, modeSeparatorIndex);
                secondMode = str.substring(modeSeparatorIndex+2).trim();
                // Only the second mode's text is cut at a colon; the first mode's text is passed
                // on as it is.
                int index = secondMode.indexOf(":");
                if (index >= 0) {
                    secondMode = secondMode.substring(index+1).trim();
                }
                weaponModes[1].processTraits(secondMode);
            }
            else {
                firstMode = str.trim();
            }
            weaponModes[0].processTraits(firstMode);
        }
        
        /**
         * Keeps the trimmed text inside each bracket group and ignores anything between groups, so
         * "[F] [F] [P]" gives {"F", "F", "P"}.
         */
        public void processArcs(String arcs) {
            StringBuilder buf = new StringBuilder(arcs.trim());
            StringBuilder arcEntry = new StringBuilder();
            List<String> arcList = new ArrayList<String>();
            for (int i = 0; i < buf.length(); i++) {
                char ch = buf.charAt(i);
                arcEntry.append(ch);
                if (ch == ']') {
                    String str = arcEntry.toString().trim();
                    int startIndex = str.indexOf("[");
                    int lastIndex = str.indexOf("]");
                    if ((lastIndex < 0) || (startIndex < 0) ||  (startIndex > lastIndex)) {
                        throw new InvalidParameterException("Weapon Arcs Entry Brackets are missing or in the wrong order.");
                    }
                    arcList.add(str.substring(startIndex+1, lastIndex).trim());
                    arcEntry = new StringBuilder();
                }
                setArcsOfWeapon(arcList.toArray(new String[0]));
            }
        }
        
        /**
         * Sorts a copy of the arcs and counts the runs of equal values. For example, {"P", "F",
         * "F"} becomes "2[F] 1[P]", and an empty array gives "". The arcs must have been set
         * first, because the loop iterates over the array directly.
         */
        public String createArcSummary() {
            List<String> arcs = new ArrayList<String>();
            StringBuilder builder = new StringBuilder();
            for (String arc : getArcsOfWeapon()) {
                arcs.add(arc);
            }
            Collections.sort(arcs);
            int num = 0;
            String prev = null;
            for (String arc : arcs) {
                // A change of value ends the previous run, so its count is written and the count
                // restarts.
                if ((prev != null) && (!prev.equals(arc))) {
                    builder.append(num);
                    builder.append("[");
                    builder.append(prev);
                    builder.append("] ");
                    num = 0;
                }
                prev = arc;
                num++;
            }
            // The last run has no following value to end it, so it is written after the loop.
            if (prev != null) {
                builder.append(num);
                builder.append("[");
                builder.append(prev);
                builder.append("]");
            }
            return builder.toString().trim();
        }
        
        /**
         * The first line is "X:" followed by each mode's battery line, joined by " // ". The
         * second line holds each mode's traits, joined by " // D.Mode: ". The third line is the
         * arcs as adjacent bracket groups.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(getBattery());
            builder.append(":");
            if (modes != null) {
                StringBuilder traits = new StringBuilder();
                for (int i = 0; i < modes.length; i++) {
                    if (i > 0) {
                        builder.append(" // ");
                        traits.append(" // D.Mode: ");
                    }
                    builder.append(modes[i].getBatteryLine());
                    traits.append(modes[i].getWeaponTraitsLine());
                }
                builder.append("\n");
                builder.append(traits.toString());
            }
            if (arcsOfWeapon != null) {
                builder.append("\n");
                for (int i = 0; i < arcsOfWeapon.length; i++) {
                    builder.append("[");
                    builder.append(arcsOfWeapon[i]);
                    builder.append("]");
                }
            }
            return builder.toString();
        }
        
        
        public String getBattery() {
            return battery;
        }
        
        
        public void setBattery(String battery) {
            this.battery = battery;
        }
        
        
        public String[] getArcsOfWeapon() {
            return arcsOfWeapon;
        }
        
        
        public void setArcsOfWeapon(String[] arcsOfWeapon) {
            this.arcsOfWeapon = arcsOfWeapon;
        }
        
        
        public BatteryWeaponMode[] getModes() {
            return modes;
        }
        
        
        public void setModes(BatteryWeaponMode[] modes) {
            this.modes = modes;
        }
        
    }
    
    /**
     * One firing mode: the weapon name, optional traits, a three-slot range, and the rate,
     * accuracy, impact and damage numbers.
     */
    public static class BatteryWeaponMode implements Serializable{
        static final long serialVersionUID = 8166493632027543L;
        private String weaponType;
        private String[] weaponTraits;
        private int[] range;
        private int rateOfFire;
        private int impact;
        private int accuracy;
        private int damage;
        
        /**
         * Returns the number after the first '-', or the whole number if there is none, so "4-6"
         * gives 6 and "9" gives 9.
         */
        static int getRange (String str) {
            int index = str.indexOf("-");
            if (index < 0) {
                return Integer.valueOf(str.trim());
            }
            return Integer.valueOf(str.substring(index+1).trim());
        }
        
        /**
         * Splits on commas into the weapon name, then the ranges (read only when primaryMode is
         * true), then "rate/accuracy/impact/damage". For example, "Laser TL2, 3/6/9, 2/4+/1/1"
         * gives the type "Laser", range {3, 6, 9}, rate 2, accuracy 4, impact 1 and damage 1.
         */
        static BatteryWeaponMode createBatteryWeaponMode(String str, boolean primaryMode) {
            BatteryWeaponMode mode = new BatteryWeaponMode();
            StringTokenizer tokenizer = new StringTokenizer(str, ",");
            if (tokenizer.hasMoreTokens()) {
                String weapon = tokenizer.nextToken().trim();
                // Everything from " TL" onward is cut from the name and not stored anywhere.
                int techLevelIndex = weapon.indexOf(" TL");
                if (techLevelIndex >= 0) {
                    weapon = weapon.substring(0, techLevelIndex).trim();
                }
                mode.setWeaponType(weapon);
            }
            if (primaryMode && tokenizer.hasMoreTokens()) {
                String strRanges = tokenizer.nextToken().trim();
                StringTokenizer rangeTokenizer = new StringTokenizer(strRanges, "/");
                // Always three slots. Missing range parts stay 0 and any beyond the third are
                // ignored, so "4/8" gives {4, 8, 0}.
                int[] arrRange = new int[3];
                int rangeIndex = 0;
                while (rangeTokenizer.hasMoreTokens() && (rangeIndex < 3)) {
                    arrRange[rangeIndex++] = getRange(rangeTokenizer.nextToken());
                }
                mode.setRange(arrRange);
            }
            // Missing trailing numbers keep their default of 0, and comma fields after this one
            // are ignored.
            if (tokenizer.hasMoreTokens()) {
                String strMisc = tokenizer.nextToken().trim();
                StringTokenizer miscTokenizer = new StringTokenizer(strMisc, "/");
                if (miscTokenizer.hasMoreTokens()) {
                    mode.setRateOfFire(Integer.valueOf(miscTokenizer.nextToken().trim()));
                }
                if (miscTokenizer.hasMoreTokens()) {
                    String strACC = miscTokenizer.nextToken().trim();
                    // A trailing '+' on accuracy is stripped before parsing; getBatteryLine adds
                    // it back.
                    if (strACC.endsWith("+")) {
                        mode.setAccuracy(Integer.valueOf(strACC.substring(0, strACC.length()-1).trim()));
                    }
                    else {
                        mode.setAccuracy(Integer.valueOf(strACC));
                    }
                }
                if (miscTokenizer.hasMoreTokens()) {
                    mode.setImpact(Integer.valueOf(miscTokenizer.nextToken().trim())); 
                }
                if (miscTokenizer.hasMoreTokens()) {
                    mode.setDamage(Integer.valueOf(miscTokenizer.nextToken().trim())); 
                }
            }
            return mode;
        }
        
        /**
         * Rebuilds the mode text as "Laser,3/6/9,2/4+/1/1". The range is left out when null, which
         * is the case for a second mode. The " TL" part removed during parsing is not written
         * back.
         */
        public String getBatteryLine() {
            StringBuilder builder = new StringBuilder();
            builder.append(getWeaponType());
            if (range != null) {
                builder.append(",");
                for (int i = 0; i < range.length; i++) {
                    if (i > 0) {
                        builder.append("/");
                    }
                    builder.append(range[i]);
                }
            }
            builder.append(",");
            builder.append(getRateOfFire());
            builder.append("/");
            builder.append(getAccuracy());
            builder.append("+/");
            builder.append(getImpact());
            builder.append("/");
            builder.append(getDamage());
            return builder.toString();
        }
        
        /**
         * Traits are joined with a plain ",", so the text is empty when there are no traits or
         * when they are null.
         */
        public String getWeaponTraitsLine() {
            StringBuilder builder = new StringBuilder();
            if (weaponTraits != null) {
                for (int i = 0; i < weaponTraits.length; i++) {
                    if (i > 0) {
                        builder.append(",");
                    }
                    builder.append(weaponTraits[i]);
                }
            }
            return builder.toString();
        }
        
        /**
         * The traits line is added only when it is not empty.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(getBatteryLine());
            String str = getWeaponTraitsLine();
            if (str.length() > 0) {
                builder.append("\n");
                builder.append(str);
            }
            return builder.toString();
        }
        
        /**
         * A ';' anywhere in str makes ';' the only separator, so commas inside a trait are kept.
         * For example, "Piercing, 2; Slow" gives {"Piercing, 2", "Slow"}, while "A, B" gives {"A",
         * "B"}. Each call replaces the earlier traits.
         */
        public void processTraits(String str) {
            if (str == null) {
                return;
            }
            String sep = ",";
            if (str.indexOf(";") >= 0) {
                sep = ";";
            }
            StringTokenizer tokenizer = new StringTokenizer(str.trim(), sep);
            List<String> list = new ArrayList<String>();
            while (tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken().trim());
            }
            setWeaponTraits(list.toArray(new String[0]));
        }
        
        public String getWeaponType() {
            return weaponType;
        }
        
        
        public void setWeaponType(String weaponType) {
            this.weaponType = weaponType;
        }
        
        
        public String[] getWeaponTraits() {
            return weaponTraits;
        }
        
        
        public void setWeaponTraits(String[] weaponTraits) {
            this.weaponTraits = weaponTraits;
        }
        
        
        public int[] getRange() {
            return range;
        }
        
        
        public void setRange(int[] range) {
            this.range = range;
        }
        
        
        public int getRateOfFire() {
            return rateOfFire;
        }
        
        
        public void setRateOfFire(int rateOfFire) {
            this.rateOfFire = rateOfFire;
        }
        
        
        public int getImpact() {
            return impact;
        }
        
        
        public void setImpact(int impact) {
            this.impact = impact;
        }
        
        
        public int getAccuracy() {
            return accuracy;
        }
        
        
        public void setAccuracy(int accuracy) {
            this.accuracy = accuracy;
        }
        
        
        public int getDamage() {
            return damage;
        }
        
        
        public void setDamage(int damage) {
            this.damage = damage;
        }
    }    
    
    /**
     * argv[0] is the base directory and argv[1] the file name, both read from the file system. Any
     * exception, including a missing argument, is caught and its stack trace is printed.
     */
    public static void main(String[] argv) {
        try {
            ShipCardDefinition def = ShipCardDefinition.loadDefinition(argv[0], argv[1], false);
            System.out.println("Ship Loaded Successfully!!");
            System.out.println(def.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
