/*
 * Splits command-line words into ordered options and positional arguments. Examples: "--site=dev"
 * is option "--site" with value "dev"; "--a=b=c" splits at the first '=' into "--a" and "b=c";
 * "-x=1" does not start with "--", so "-x=1" as a whole is a valueless option; a lone "-" is an
 * argument. For a repeated option the last value wins, but the map keeps the key's first position.
 */
package com.bm.xchange.toolkit.cli.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Command-line words: "--name=value" is an option with a value, "--name" or "-x" an option
 * without one (its value is null), anything else an argument.
 */
public class ProgramInput {
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> arguments = new ArrayList<>();

    public ProgramInput(String[] args) {
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (arg.startsWith("--") && equals > 0) {
                options.put(arg.substring(0, equals), arg.substring(equals + 1));
            } else if (arg.startsWith("-") && arg.length() > 1) {
                options.put(arg, null);
            } else {
                arguments.add(arg);
            }
        }
    }

    /**
     * Returns the live map, so changes made by callers are seen by every later lookup.
     */
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Empty both for an absent option and for one given without a value; use isOptionEnabled to
     * test presence.
     */
    public Optional<String> getOptionValue(String name) {
        return Optional.ofNullable(options.get(name));
    }

    /**
     * True when at least one of the names is present, with or without a value; with no names it is
     * false.
     */
    public boolean isOptionEnabled(String... names) {
        return Arrays.stream(names).anyMatch(options::containsKey);
    }

    public int getNumArguments() {
        return arguments.size();
    }

    public String getArgument(int index) {
        return arguments.get(index);
    }
}
