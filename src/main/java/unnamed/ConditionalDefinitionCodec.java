/*
 * Picks between the current and legacy component definition layouts in both directions. Decoding
 * peeks at the first byte and passes the unread buffer either to the superclass decoder or to
 * ComponentCodec's legacy decoder with the repository revision. Encoding makes the same choice
 * from the component's active flag.
 */
package unnamed;

public final class ConditionalDefinitionCodec extends ComponentDecoder {
    @Override
    public final void decode(DefinitionCache repository, ComponentDefinition componentDefinition, ByteReader header){
        int tag = header.readByte();
        // Stepping back one byte leaves the tag unread, so whichever decoder runs sees the buffer
        // from its start.
        header.skip(-1);
        // A leading 0xFF byte marks the current format; anything else is the legacy layout
        if(tag == (byte)0xFF){
            super.decode(repository, componentDefinition, header);
            return;
        }
        ComponentCodec.decodeLegacy(repository, componentDefinition, header, repository.getRevision());
    }

    @Override
    public final byte[] encode(DefinitionCache repository, ComponentDefinition component) {
        // Inactive components are written in the legacy layout.
        if(component.active ) return super.encode(repository, component);
        ByteWriter buffer = new ByteWriter(100);
        ComponentCodec.encodeLegacy(repository, component, buffer, repository.getRevision());
        return buffer.toByteArray();
    }
}
