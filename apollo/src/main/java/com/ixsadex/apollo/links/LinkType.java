package com.ixsadex.apollo.links;

/**
 * The relationships a {@link Link} states. Each type has an inverse (the same relationship read
 * from the object's side); {@link #normalize()} gives the forward type of the pair.
 */
public enum LinkType {
    DependsOn, Supports,
    IsPartOf, HasPart,
    InContextOf, IsContextOf,
    RelatesTo,
    Self;

    public LinkType inverse() {
        switch (this) {
            case DependsOn: return Supports;
            case Supports: return DependsOn;
            case IsPartOf: return HasPart;
            case HasPart: return IsPartOf;
            case InContextOf: return IsContextOf;
            case IsContextOf: return InContextOf;
            default: return this;
        }
    }

    public LinkType normalize() {
        return this == Supports || this == HasPart || this == IsContextOf ? inverse() : this;
    }
}
