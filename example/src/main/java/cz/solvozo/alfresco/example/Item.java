/*
 * A JPA entity mapping the ID, NAME and CREATED columns of the ITEM table, read through getters
 * only. Jackson writes these getters as JSON, and created goes through DateSerializer, which
 * DataProviderTest expects as epoch seconds.
 */
package cz.solvozo.alfresco.example;

import cz.solvozo.alfresco.utils.json.DateSerializer;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A row of the ITEM table.
 */
@Entity
@Table(name = "ITEM")
public class Item {

    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "CREATED")
    private Date created;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @JsonSerialize(using = DateSerializer.class)
    public Date getCreated() {
        return created;
    }
}
