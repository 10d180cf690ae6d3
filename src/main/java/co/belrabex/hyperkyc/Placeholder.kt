/*
 * Empty public class with no members, state or behavior.
 */
package co.belrabex.hyperkyc

class Placeholder
