/*
 * Holds one public flag telling whether sound is enabled.
 */
package AldeLia;

public class SGNSoundSystem {
	public boolean enabled=true;                        //sound enabled
}
