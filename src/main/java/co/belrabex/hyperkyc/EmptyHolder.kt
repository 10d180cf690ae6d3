package co.belrabex.hyperkyc

/**
 * Neither this class nor its nested class has any members.
 */
class EmptyHolder {
    class EmptyNested
}
