/*
 * Classifies profiles for the region manager. The default region has code "DEFAULT", magazines
 * have a category name starting with "Magazines", brochures one starting with "Prospects", and the
 * other region has code "BLG_PUZ".
 */
package de.oblelia.epaper;

import com.obnomex.epaper.service.RegionManager;
import com.obnomex.p4p.model.Profile;

public class IssueCategoryFilter extends RegionManager {
    public boolean isDefault(Profile profile) {
        // Exact, case-sensitive match; a null profile or null code yields false.
        return (profile != null && (profile.getCode() != null && profile.getCode().equals("DEFAULT")));
    }

    @Override
    public Profile getDefaultRegion() {
        // Returns the first default profile in the inherited issueRegions, or null when none
        // matches.
        for (Profile issueRegion : issueRegions) {
            if (isDefault(issueRegion)) {
                return issueRegion;
            }
        }
        return null;
    }

    @Override
    public boolean isMagazine(Profile profile) {
        if (profile != null) {
            // Prefix match, so "Magazines" and "Magazines Weekly" both count.
            return (profile.getCategory().getName() != null && profile.getCategory().getName().startsWith("Magazines"));
        }
        return false;
    }

    @Override
    public boolean isNewspaper(Profile profile) {
        if (profile != null) {
            return (profile.getCategory().getName() != null && profile.getCategory().getName().equals("Magazines"));
        }
        return false;
    }

    @Override
    public boolean isBrochure(Profile profile) {
        if (profile != null) {
            return (profile.getCategory().getName() != null && profile.getCategory().getName().startsWith("Prospects"));
        }
        return false;
    }

    @Override
    public boolean isOtherRegion(Profile profile) {
        if (profile != null && profile.getCode () != null) {
            // Case-insensitive, so "blg_puz" also matches.
            return (profile.getCode().equalsIgnoreCase("BLG_PUZ"));
        }
        return false;
    }
}
