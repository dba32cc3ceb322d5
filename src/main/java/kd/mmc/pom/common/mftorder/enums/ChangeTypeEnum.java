/*
 * Maps the two change kinds to the one-letter codes stored on change rows.
 */
package kd.mmc.pom.common.mftorder.enums;

/**
 * 变更类型：B 修改，C 取消（新增行为 A）
 */
public enum ChangeTypeEnum {
    MODIFY("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
