-- Prints true when the Music app has a playlist with the given name, else false.
-- Usage: osascript isExistsPlaylistInMusic.scpt <playlist name>
on run argv
	set playlistName to item 1 of argv
	tell application "Music"
		if exists playlist playlistName then
			return true
		else
			return false
		end if
	end tell
end run
