package unnamed;

/**
 * Marker for the parameters a cipher is initialised with: a key block, or an IV chunk that
 * carries its key block as parent.
 */
public interface ByteSource {
}
