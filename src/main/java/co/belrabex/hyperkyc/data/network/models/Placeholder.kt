/*
 * Declares an empty public class with no members or behavior.
 */
package co.belrabex.hyperkyc.data.network.models

class Placeholder
