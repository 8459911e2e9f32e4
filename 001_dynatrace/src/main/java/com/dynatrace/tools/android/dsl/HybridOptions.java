/*
 * Serializable holder of the hybrid monitoring switch and a domain list. The domain list grows
 * through repeated domains calls, and the copy constructor gives each copy its own list.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Hybrid web view monitoring, off by default, with the domains whose cookies the agent sets.
 */
public class HybridOptions implements Serializable {
    private boolean enabled;
    private List<String> domains;

    public HybridOptions() {
        // A mutable list is needed, because domains appends to it.
        this(false, new ArrayList<>());
    }

    HybridOptions(HybridOptions source) {
        // The copy gets its own list, so appending to the copy leaves the source unchanged.
        this(source.enabled, new ArrayList<>(source.domains));
    }

    HybridOptions(boolean enabled, List<String> domains) {
        this.enabled = enabled;
        // The list is stored as given, not copied.
        this.domains = domains;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Appends, so repeated calls accumulate.
     */
    public void domains(String... domains) {
        // Two calls with one domain each leave a list of two.
        this.domains.addAll(Arrays.asList(domains));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<String> getDomains() {
        // Returns the live list, so changes through it affect these options.
        return domains;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HybridOptions)) return false;
        HybridOptions that = (HybridOptions) other;
        // List equality depends on order, so the same domains in a different order compare
        // unequal.
        return this.enabled == that.enabled && Objects.equals(this.domains, that.domains);
    }

    @Override
    public String toString() {
        return "HybridOptions{" +
                "enabled=" + enabled +
                ", domains=" + domains +
                '}';
    }
}
