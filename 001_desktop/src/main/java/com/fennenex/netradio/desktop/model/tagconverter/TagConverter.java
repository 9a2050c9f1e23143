/*
 * Base for converters that expand bracketed tags in a string, exposed as a JavaFX StringConverter
 * so it can back text controls. Subclasses fill three maps in their constructors: tagGroups (group
 * label to display names), tagNames (display name to tag text) and tags (tag text to a Supplier of
 * the replacement). toString scans the input for bracketed spans, looks each up in tags and
 * replaces every occurrence. fromString returns its input unchanged, so conversion is one-way, and
 * a disabled converter passes text through untouched.
 */
package com.fennenex.netradio.desktop.model.tagconverter;

import com.fennenex.netradio.desktop.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.StringConverter;

/**
 * タグコンバータの基底クラス.<br>
 */
public abstract class TagConverter extends StringConverter<String> {
    protected HashMap<String, List<String>> tagGroups = new HashMap<String, List<String>>();
    protected HashMap<String, String> tagNames = new HashMap<>();
    protected HashMap<String, Supplier> tags = new HashMap<String, Supplier>();
    protected BooleanProperty disabled = new SimpleBooleanProperty(false);

    public BooleanProperty disabledProperty() {
        return disabled;
    }

    /**
     * 引数の値でタグコンバータが無効かどうかを登録します.
     *
     * @param disabled true:無効, false:有効
     */
    public void setDisabled(Boolean disabled) {
        this.disabled.setValue(disabled);
    }

    /**
     * タグコンバータが無効かどうかを返します.
     *
     * @return true:無効, false:有効
     */
    public Boolean isDisabled() {
        return disabled.get();
    }

    /**
     * タググループのリストを返します.
     *
     * @return タググループのリスト
     */
    public List<String> getGroupNames() {
        // Group order follows HashMap iteration, not the order subclasses added groups.
        return tagGroups.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
    }

    /**
     * 引数のグループ名のタグ名リストを返します.
     *
     * @param groupName 取得対象のグループ名
     * @return 取得したタグ名のリスト
     */
    public List<String> getTagNamesByGroupName(String groupName) {
        // Returns the stored list itself, or null for an unknown group, so callers that modify it
        // change the converter's groups.
        return tagGroups.get(groupName);
    }

    public String getTagByTagName(String tagName) {
        return tagNames.get(tagName);
    }

    @Override
    public String toString(String base) {
        if (Util.isNullOrEmpty(base)) {
            return "";
        }

        // 無効の場合
        if (isDisabled()) {
            return base;
        }

        String converted = base;
        List<String> tagList = new ArrayList<String>();
        // A later '[' before a ']' moves the start, so in "[a[b]" only "[b]" is captured; a ']'
        // with no open bracket is ignored, and the same tag may be collected more than once.
        boolean isFoundLeftBraket = false;
        int leftBraketPos = 0;

        for (int i = 0; i < base.length(); ++i) {
            if (base.charAt(i) == '[') {
                isFoundLeftBraket = true;
                leftBraketPos = i;
            } else if (base.charAt(i) == ']' && isFoundLeftBraket) {
                tagList.add(base.substring(leftBraketPos, i + 1));
                isFoundLeftBraket = false;
            }
        }

        // Unknown tags stay in the output as written. A String value replaces every occurrence and
        // an empty one deletes the tag; a SimpleStringProperty whose value is null or empty leaves
        // the tag in place, and other value types are ignored.
        for (String tag : tagList) {
            Supplier supplier = tags.get(tag);
            if (Objects.nonNull(supplier)) {
                Object value = supplier.get();
                if (value instanceof String) {
                    if (!((String) value).isEmpty()) {
                        converted = converted.replace(tag, (String) value);
                    } else {
                        converted = converted.replace(tag, "");
                    }
                } else if (value instanceof SimpleStringProperty) {
                    String propertyValue = ((SimpleStringProperty) value).get();
                    if (propertyValue instanceof String && !propertyValue.isEmpty()) {
                        converted = converted.replace(tag, propertyValue);
                    }
                }
            }
        }
        return converted;
    }

    @Override
    public String fromString(String string) {
        return string;
    }
}
