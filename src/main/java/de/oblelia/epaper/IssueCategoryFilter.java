package de.oblelia.epaper;

import com.obnomex.epaper.service.RegionManager;
import com.obnomex.p4p.model.Profile;

/**
 * Classifies profiles by their code or category name.
 */
public class IssueCategoryFilter extends RegionManager {
    public boolean isDefault(Profile answer) {
        // The match is case-sensitive: "DEFAULT" matches, "default" does not. isOtherRegion, by
        // contrast, ignores case.
        return (answer != null && (answer.getCode() != null && answer.getCode().equals("DEFAULT")));
    }

    @Override
    public Profile getDefaultRegion() {
        // Returns the first default profile in issueRegions order, or null if there is none.
        for (Profile issueRegion : issueRegions) {
            if (isDefault(issueRegion)) {
                return issueRegion;
            }
        }
        return null;
    }

    @Override
    public boolean isMagazine(Profile answer) {
        if (answer != null) {
            // Uses a prefix test, so any category name beginning with "Magazines" counts.
            return (answer.getCategory().getName() != null && answer.getCategory().getName().startsWith("Magazines"));
        }
        return false;
    }

    @Override
    public boolean isNewspaper(Profile answer) {
        if (answer != null) {
            return (answer.getCategory().getName() != null && answer.getCategory().getName().equals("Magazines"));
        }
        return false;
    }

    @Override
    public boolean isBrochure(Profile answer) {
        if (answer != null) {
            return (answer.getCategory().getName() != null && answer.getCategory().getName().startsWith("Prospects"));
        }
        return false;
    }

    @Override
    public boolean isOtherRegion(Profile answer) {
        if (answer != null && answer.getCode () != null) {
            return (answer.getCode().equalsIgnoreCase("BLG_PUZ"));
        }
        return false;
    }
}
