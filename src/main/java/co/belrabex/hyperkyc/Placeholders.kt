/*
 * Groups three empty nested classes that have no members or behaviour.
 */
package co.belrabex.hyperkyc

class Placeholders {
	class PlaceholderA{}
	class PlaceholderB{}
	class PlaceholderC{}
}
