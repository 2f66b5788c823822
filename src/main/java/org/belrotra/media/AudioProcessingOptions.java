package org.belrotra.media;

/**
 * Audio processing options of a local audio track; the defaults leave processing to the engine.
 */
public class AudioProcessingOptions {
}
