/*
 * Pairs a field name with a map of properties keyed by class. Two descriptors are equal only when
 * both the name and the whole map are equal, and the hash mixes the same two parts so it stays
 * consistent with equals.
 */
package app.descriptor;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
   public final String name;
   public final Map<Class<?>, Object> properties;

   /**
    * Uses the shared empty map, so this descriptor equals any descriptor of the same name whose
    * properties map is empty.
    */
   public static FieldDescriptor of(String fieldName) {
      return new FieldDescriptor(fieldName, Collections.emptyMap());
   }

   public FieldDescriptor(String fieldName, Map<Class<?>, Object> properties) {
      this.name = fieldName;
      this.properties = properties;
   }

   /**
    * Identity returns true at once. Otherwise both name and properties must match, and a null name
    * throws NullPointerException here.
    */
   public boolean equals(Object o) {
       if (this != o) {
           if (!(o instanceof FieldDescriptor)) {
               return false;
           }

           if (!this.name.equals(((FieldDescriptor) o).name) || !this.properties.equals(((FieldDescriptor) o).properties)) {
                return false;
           }
       }

      return true;
   }

   public int hashCode() {
      return this.name.hashCode() * 31 + this.properties.hashCode();
   }

   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("FieldDescriptor{name=").append(this.name).append(", properties=");
      // Prints only the property values; the class keys are left out of the text.
      return builder.append(this.properties.values()).append("}").toString();
   }
}
