/*
 * Starts the persistence unit "arc" and looks for a companion class for each entity it knows,
 * named as the entity class plus a trailing underscore. For each such class, it asserts that every
 * public field of an Attribute type is non-null once the factory is up. It then asserts that
 * exactly 15 of these classes were found.
 */
package org.daldelor.arc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;

import org.junit.jupiter.api.Test;

class MetamodelTest {

    @Test
    void everyMetamodelAttributeIsSetWhenThePersistenceUnitStarts() throws Exception {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("arc");
        try {
            int metamodels = 0;
            for (EntityType<?> type : emf.getMetamodel().getEntities()) {
                Class<?> mm;
                // Entities without such a class are skipped and left out of the count of 15.
                try {
                    mm = Class.forName(type.getJavaType().getName() + "_");
                } catch (ClassNotFoundException e) {
                    continue;
                }
                metamodels++;
                // Fields are read with a null instance, and the assertion message names the class
                // and field that stayed null.
                for (Field f : mm.getFields())
                    if (Attribute.class.isAssignableFrom(f.getType()))
                        assertNotNull(f.get(null), mm.getSimpleName() + "." + f.getName());
            }
            assertEquals(15, metamodels);
        } finally {
            emf.close();
        }
    }
}
