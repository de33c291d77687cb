/*
 * REST endpoints on /notes that save a note sent as JSON and list all notes through the
 * repository, on the database of the current request's tenant.
 */
package br.com.ralronex.multitenant.example;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Adds and lists the notes of the current tenant.
 */
@RestController
@RequestMapping("/notes")
public class NoteController {

    private final NoteRepository noteRepository;

    public NoteController(NoteRepository noteRepository) {
        this.noteRepository = noteRepository;
    }

    @PostMapping
    public Note add(@RequestBody Note note) {
        // save returns the stored entity, so the response carries the id the database generated.
        return noteRepository.save(note);
    }

    @GetMapping
    public List<Note> list() {
        return noteRepository.findAll();
    }
}
