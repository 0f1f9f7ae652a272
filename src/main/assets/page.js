// Yayın TV sayfa kancası: X sayfasındaki m3u8 yayın adreslerini yakalar, videoyu yönetir.
(function () {
  if (window.__xtv) return;                       // iki kez kancalanmaz
  var fresh = [], known = {}, page = location.href;
  function isM3u8(u) {
    return typeof u === 'string' && /\.m3u8$/i.test(u.split('?')[0]);
  }
  function report(u) {
    try { u = new URL(u, location.href).href; } catch (e) { return; }
    if (page !== location.href) { page = location.href; known = {}; }   // yeni sayfada yeniden bildirilir
    if (!isM3u8(u) || known[u]) return;
    known[u] = true;
    fresh.push(u);
    try { window.XTV && XTV.found(u); } catch (e) {}
  }
  // Sayfanın kendi ağ istekleri
  var origFetch = window.fetch;
  if (origFetch) window.fetch = function (input) {
    try { report(typeof input === 'string' ? input : input && input.url); } catch (e) {}
    return origFetch.apply(this, arguments);
  };
  var origOpen = XMLHttpRequest.prototype.open;
  XMLHttpRequest.prototype.open = function (method, url) {
    try { report(String(url)); } catch (e) {}
    return origOpen.apply(this, arguments);
  };
  function videos() { return Array.prototype.slice.call(document.querySelectorAll('video')); }
  function mainVideo() {
    var best = null, area = 0;
    videos().forEach(function (v) {
      var r = v.getBoundingClientRect(), a = r.width * r.height;
      if (a > area) { area = a; best = v; }
    });
    return best;
  }
  function scanMedia() {
    videos().forEach(function (v) {
      report(v.currentSrc || v.src);
      Array.prototype.forEach.call(v.querySelectorAll('source'), function (s) { report(s.src); });
    });
    try {
      performance.getEntriesByType('resource').forEach(function (e) { report(e.name); });
    } catch (e) {}
  }
  var theaterVideo = null, saved = null;
  window.__xtv = {
    scan: function () { scanMedia(); var out = fresh; fresh = []; return out; },
    theater: function (on) {
      if (!on) {
        if (theaterVideo && saved !== null) theaterVideo.setAttribute('style', saved);
        theaterVideo = null; saved = null;
        document.documentElement.style.overflow = '';
        return 'off';
      }
      var v = mainVideo();
      if (!v) return 'novideo';
      if (theaterVideo !== v) { saved = v.getAttribute('style') || ''; theaterVideo = v; }
      v.setAttribute('style', 'position:fixed!important;left:0!important;top:0!important;' +
        'width:100vw!important;height:100vh!important;z-index:2147483647!important;' +
        'background:#000!important;object-fit:contain!important;');
      document.documentElement.style.overflow = 'hidden';
      try { v.play(); } catch (e) {}
      return 'on';
    },
    pauseAll: function () { videos().forEach(function (v) { try { v.pause(); } catch (e) {} }); },
    toggle: function () {
      var v = theaterVideo || mainVideo();
      if (v) { if (v.paused) v.play(); else v.pause(); }
    },
    seek: function (s) {
      var v = theaterVideo || mainVideo();
      if (v) try { v.currentTime = Math.max(0, v.currentTime + s); } catch (e) {}
    }
  };
})();
