package com.wellebex.esb.data;

/**
 * Column header of a result set: name, type char, length and scale.
 */
public class FieldDef implements FieldType{
    String name;
    char   type;
    int	   length;
    int	   scale;
    
    public FieldDef(String name,char type,int length,int scale) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.scale = scale;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return Returns the type.
     */
    public char getType() {
        return type;
    }
    /**
     * @param type The type to set.
     */
    public void setType(char type) {
        this.type = type;
    }
    /**
     * @return Returns the length.
     */
    public int getLength() {
        return length;
    }
    /**
     * @param length The length to set.
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @return Returns the scale.
     */
    public int getScale() {
        return scale;
    }
    /**
     * @param scale The scale to set.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }
}
