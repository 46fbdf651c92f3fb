-- Stands in for the conference service's XMPP server: Prosody from Debian, run by stubs/start.sh
-- from the project root as a plain process (not the system service), its data under target/.
-- Domain torvoria on 127.0.0.2, plain SASL without TLS, MUC conference.torvoria with unlocked
-- non-anonymous rooms, vCards and rosters; the conference components connect over XEP-0114.
local root = require "lfs".currentdir() -- the project root, where the start script runs
run_as_root = true
pidfile = root.."/target/prosody/prosody.pid"
data_path = root.."/target/prosody"
plugin_paths = { root.."/stubs/prosody" }
log = { info = root.."/target/prosody/prosody.log" }
certificates = root.."/target/prosody"
interfaces = { "127.0.0.2" }
c2s_ports = { 5222 }
component_interfaces = { "127.0.0.2" }
component_ports = { 5347 }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "roster", "saslauth", "disco", "vcard", "ping", "posix" }
modules_disabled = { "s2s", "offline" }

VirtualHost "torvoria"

Component "conference.torvoria" "muc"
	modules_enabled = { "muc_occupant_items" }
	muc_room_locking = false
	muc_room_default_public_jids = true

Component "space.torvoria"
	component_secret = "torvoria"

Component "torvoria.torvoria"
	component_secret = "torvoria"
