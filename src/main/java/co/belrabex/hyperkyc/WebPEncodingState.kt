/*
 * Declares an empty public class that holds no state and defines no behavior.
 */
package co.belrabex.hyperkyc

class WebPEncodingState
