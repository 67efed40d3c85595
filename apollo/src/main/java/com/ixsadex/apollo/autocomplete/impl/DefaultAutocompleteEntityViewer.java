/*
 * Maps entities to an optional subtype descriptor and parses a boost parameter string into
 * per-type term boosts. createView checks the runtime class: Blob and Collection get an anonymous
 * FusionResourceEntitySubType that reports the captured type's name and the field name to store it
 * under, and anything else gets an empty Optional. createBoostParameterMap splits the string on
 * commas and parses each piece into a TypeBoosts, carrying the current type forward. It then keeps
 * only those whose type matches a constant of one of three enums, checked by reflection, and
 * merges pieces of the same type.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;
import com.ixsadex.apollo.names.FusionResourceType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DefaultAutocompleteEntityViewer implements AutocompleteEntityViewer {

    public static final String BLOB_RESOURCE_TYPE = "blobResourceType";
    public static final String COLLECTION_TYPE = "collectionType";

    @Override
    public Optional<FusionResourceEntitySubType> createView(Entity entity) {
        if (entity instanceof Blob) {
            return accept((Blob)entity);
        } else if (entity instanceof Collection) {
            return accept((Collection) entity);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The subtype is always present, even for BlobResourceType.NULL; callers tell that case apart
     * through isNull(). The type is read once here, so later changes to the blob do not show in
     * the subtype.
     */
    private Optional<FusionResourceEntitySubType> accept(Blob blob) {
        final BlobResourceType type = blob.getBlobType();
        FusionResourceEntitySubType subType = new FusionResourceEntitySubType() {
            @Override
            public String getName() {
                return type.getName();
            }

            @Override
            public boolean isNull() {
                return BlobResourceType.NULL == type;
            }

            @Override
            public String getGeneralFieldName() {
                return BLOB_RESOURCE_TYPE;
            }
        };
        return Optional.of(subType);

    }

    private Optional<FusionResourceEntitySubType> accept(Collection collection) {
        final Collection.CollectionType type = collection.getType();
        FusionResourceEntitySubType subType = new FusionResourceEntitySubType() {
            @Override
            public String getName() {
                // Reports the constant's Java name via name().
                return type.name();
            }

            @Override
            public boolean isNull() {
                return Collection.CollectionType.NULL == type;
            }

            @Override
            public String getGeneralFieldName() {
                return COLLECTION_TYPE;
            }
        };
        return Optional.of(subType);
    }


    /**
     * No trimming is done, so spaces around commas stay part of each booster.
     */
    static String[] boosterSplit(String boostParameters) {
        return boostParameters.split(",");
    }

    // A booster is either type|term|boost, or term|boost reusing the previous booster's type
    static Optional<TypeBoosts> parseTypeBoosts(String booster, String lastType) {
        // The character class splits on either '$' or '|': "typeA|term|2" gives three parts and
        // "term$2" gives two. String.split drops trailing empty parts, so "typeA|" yields one part
        // and is rejected below.
        String splitted[] = booster.split("[$|]");
        if (splitted.length < 2 || splitted.length > 3) {
            return Optional.empty();
        }
        // With two parts the type comes from the previous accepted booster; if there is none yet,
        // the booster is dropped.
        if (splitted.length == 2) {
            if (!StringUtils.isEmpty(lastType)){
                TermBoost termBoost = new TermBoost(splitted[0], splitted[1]);
                TypeBoosts typeBoosts = new TypeBoosts(lastType, termBoost);
                return Optional.of(typeBoosts);
            } else {
                return Optional.empty();
            }
        } else {
            TermBoost termBoost = new TermBoost(splitted[1], splitted[2]);
            TypeBoosts typeBoosts = new TypeBoosts(splitted[0], termBoost);
            return Optional.of(typeBoosts);
        }
    }

    /**
     * lastType is updated only by accepted boosters, so after "typeA|x|1" then "y|2" both entries
     * carry type typeA; a leading two-part booster is skipped because lastType starts null.
     */
    static List<TypeBoosts> parseTypeBoosts(String[] boosters) {
        List<TypeBoosts> typeBoosts = new ArrayList<>();
        String lastType = null;
        for (String booster : boosters) {
            Optional<TypeBoosts> optionalParseTypeBoosts = parseTypeBoosts(booster, lastType);
            if (optionalParseTypeBoosts.isPresent()) {
                lastType = optionalParseTypeBoosts.get().getType();
                typeBoosts.add(optionalParseTypeBoosts.get());
            }
        }
        return typeBoosts;
    }

    @Override
    public Map<String, TypeBoosts> createBoostParameterMap(String boostParameterString) {
        Map<String, TypeBoosts> boostParameterMap = new HashMap<>();
        String[] boosters = boosterSplit(boostParameterString);
        List<TypeBoosts> typeBoostsList = parseTypeBoosts(boosters);
        // Types that fail isBoostable are dropped here, after parsing, so a two-part booster that
        // follows an unknown type is dropped with it. For a repeated type, the first TypeBoosts
        // object stays in the map and later term lists are added to it.
        for (TypeBoosts typeBoosts : typeBoostsList) {
            if (isBoostable(typeBoosts.getType())) {
                if (boostParameterMap.containsKey(typeBoosts.getType())) {
                    boostParameterMap.get(typeBoosts.getType()).add(typeBoosts.getTermBoostList());
                } else {
                    boostParameterMap.put(typeBoosts.getType(), typeBoosts);
                }
            }
        }
        return boostParameterMap;
    }


    static boolean isBoostable(String boostingTerm) {
        return isFusionResourceType(boostingTerm) ||
                isBlobType(boostingTerm) ||
                isCollectionType(boostingTerm);
    }



    static boolean isFusionResourceType(String boostingTerm) {
        return isType(FusionResourceType.class, boostingTerm);
    }

    static boolean isBlobType(String boostingTerm) {
        return isType(BlobResourceType.class, boostingTerm);
    }

    static boolean isCollectionType(String boostingTerm) {
        return isType(Collection.CollectionType.class, boostingTerm);
    }

    /**
     * Looks up a getName method declared on the class itself, then compares each enum constant's
     * value with the term exactly and case-sensitively via contentEquals. If the class declares no
     * getName, or invoking it fails, the term counts as not matching.
     */
    static boolean isType(Class enumeratedClazz, String boostingTerm) {
        try {
            Method getNameMethod = enumeratedClazz.getDeclaredMethod("getName");
            return Arrays.asList(enumeratedClazz.getEnumConstants())
                    .stream().filter(
                            brt -> {
                                try {
                                    String name = (String)(getNameMethod.invoke(brt));
                                    return name.contentEquals(boostingTerm);
                                } catch (IllegalAccessException e) {
                                    return false;
                                } catch (InvocationTargetException e) {
                                    return false;
                                }
                            }
                    ).findAny().isPresent();
        } catch (NoSuchMethodException e) {}
        return false;
    }

}
