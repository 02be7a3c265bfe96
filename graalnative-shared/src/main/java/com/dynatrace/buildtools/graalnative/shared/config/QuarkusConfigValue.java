/*
 * Resolves which configuration source supplies a named setting. Sources are ranked by priority,
 * each one is asked for the value, and the first non-empty answer wins, kept together with that
 * source's description.
 */
package com.dynatrace.buildtools.graalnative.shared.config;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class QuarkusConfigValue {

    private final String description;
    private final String value;

    /**
     * Returns empty when the list is null or no source gives a non-empty value. For example, if
     * sources with priorities 100 and 250 both set the name, the 250 source wins; ties keep list
     * order because stream sorting is stable.
     */
    public static Optional<QuarkusConfigValue> getEffectiveConfigValue(String name, List<QuarkusConfigSource> quarkusConfigSources) {
        if (quarkusConfigSources == null) {
            return Optional.empty();
        }

        return quarkusConfigSources.stream()
                .sorted(Comparator.comparingInt(QuarkusConfigSource::priority).reversed())
                .map(configSource -> QuarkusConfigValue.of(name, configSource))
                .filter(QuarkusConfigValue::isValid)
                .findFirst();
    }

    public static QuarkusConfigValue of(String name, QuarkusConfigSource configSource) {
        return new QuarkusConfigValue(configSource.description(), configSource.getValue(name));
    }

    private QuarkusConfigValue(String description, String value) {
        this.description = description;
        this.value = value;
    }

    public String description() {
        return description;
    }

    public String value() {
        return value;
    }

    /**
     * Null and empty strings both count as unset, so such a source is skipped.
     */
    public boolean isValid() {
        return value != null && !value.isEmpty();
    }
}
