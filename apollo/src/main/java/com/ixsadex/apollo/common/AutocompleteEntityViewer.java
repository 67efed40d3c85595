package com.ixsadex.apollo.common;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * This class provides APIs to create a view of an Entity/Resource for consuming autocomplete documents.
 */
public interface AutocompleteEntityViewer {

    Optional<FusionResourceEntitySubType> createView(Entity entity);

    /**
     * Given a boostParameter string, create a Map containing the fusion type / label and list of boosts associated with
     * that type.
     */
    Map<String, TypeBoosts> createBoostParameterMap(String boostParameter);

    /**
     * Represents the boost of a particular term
     */
    public class TermBoost {
        private final String term;
        private final String boost;

        public TermBoost(String term, String boost) {
            this.term = term;
            this.boost = boost;
        }

        public String getTerm() {
            return term;
        }

        public String getBoost() {
            return boost;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TermBoost that = (TermBoost) o;
            return Objects.equals(term, that.term) && Objects.equals(boost, that.boost);
        }

        @Override
        public int hashCode() {
            return Objects.hash(term, boost);
        }
    }

    /**
     * Represents all of the boosts for a type. Eg: 'label[fusion_document]*300.0*1200.0' -> TypeBoost {fusion_document, [*300.0,* 1200.0]}
     */
    public class TypeBoosts {
        private final String type;
        private final Set<TermBoost> termBoostSet;

        public TypeBoosts(String type, TermBoost termBoost) {
            this.type = type;
            termBoostSet = new LinkedHashSet<>();
            termBoostSet.add(termBoost);
        }

        public TypeBoosts(String type, List<TermBoost> termBoostList) {
            this.type = type;
            termBoostSet = new LinkedHashSet<>(termBoostList);
        }

        public String getType() {
            return type;
        }

        public List<TermBoost> getTermBoostList() {
            return new ArrayList<>(termBoostSet);
        }

        public void add(List<TermBoost> termBoost) {
            termBoostSet.addAll(termBoost);
        }
    }
}
