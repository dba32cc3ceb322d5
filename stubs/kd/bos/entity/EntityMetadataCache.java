// Host platform stand-in: the types of entities, from their metadata.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.runner.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Host.type(entity);
    }

    /** The table of an entity's entry; its id is derived from the names. */
    public static TableDefine loadTableDefine(String entity, String entryKey) {
        // Hash of names here; the platform reads the id from metadata.
        return new TableDefine((long) Math.abs((entity + "." + entryKey).hashCode()), entity, entryKey);
    }
}
