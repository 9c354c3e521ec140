package ambience.etl.daemon

/** The model's encoders and decoders; the action handlers import it, and none is called yet. */
object ModelEncoderDecoder
