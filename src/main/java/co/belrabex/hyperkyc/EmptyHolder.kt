package co.belrabex.hyperkyc

/**
 * Neither this class nor its nested class has any members.
 * Declares no properties or members of its own.
 */
class EmptyHolder {
    class EmptyNested
}
