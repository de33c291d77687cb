/*
 * Spring Data JPA repository giving CRUD and findAll for Note by Long id.
 */
package br.com.ralronex.multitenant.example;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NoteRepository extends JpaRepository<Note, Long> {
}
