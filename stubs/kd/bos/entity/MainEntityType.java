// Host platform stand-in: the type of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, boolean dynamic) {
        super(name, dynamic);
    }
}
