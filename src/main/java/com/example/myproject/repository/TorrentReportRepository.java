/*
 * JPA repository for tracker reports, with one lookup for the most recent report of a peer on a
 * torrent.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.TorrentReport;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TorrentReportRepository extends JpaRepository<TorrentReport, Integer> {

    /**
     * This is native SQL, so table and column names are sent as written. Ordering by id descending
     * with LIMIT 1 picks the report with the highest id, and the result is empty when none match.
     */
    @Query(value = "SELECT * FROM TorrentReport WHERE peerId = :peerId AND infoHash = :infoHash ORDER BY id DESC LIMIT 1", nativeQuery = true)
    Optional<TorrentReport> findLatestByPeerIdAndInfoHash(@Param("peerId") String peerId, @Param("infoHash") String infoHash);

}
