/*
 * The #jpainclude test expects id, limited not-null name, enum kind and self-referencing parent as
 * pet columns, and no column for the transient field.
 */
package se.draronia.dzo.jpatest;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * An entity that the #jpainclude test reads.
 */
@Entity
public class Pet
{
  @Id
  private long id;

  @Column(length = 20, nullable = false)
  private String petName;

  private Kind petKind;

  @ManyToOne
  private Pet parentPet;

  @Transient
  private int ignored;

  public enum Kind
  {
    CAT, DOG
  }
}
