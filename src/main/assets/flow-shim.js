// Reemplaza la extensión de reproductor del embed: pone el reproductor propio en lugar del primer video.
(function () {
  function reemplazar() {
    var video = document.querySelector('video');
    if (!video) return false;
    var fuente = video.getAttribute('src') ? video : video.querySelector('source[src]');
    if (!fuente) return false;
    var direccion = new URL(fuente.getAttribute('src'), location.href).href;
    var marco = document.createElement('iframe');
    marco.src = '/__cyrenia/flow-player.html#' + direccion;
    marco.allow = 'autoplay; fullscreen';
    marco.setAttribute('allowfullscreen', '');
    marco.style.cssText = 'border:0;width:100%;height:100%';
    video.parentNode.replaceChild(marco, video);
    return true;
  }

  // El video puede aparecer después: se espera a que la página lo agregue
  if (!reemplazar()) {
    var observador = new MutationObserver(function () {
      if (reemplazar()) observador.disconnect();
    });
    observador.observe(document.documentElement, { childList: true, subtree: true, attributes: true, attributeFilter: ['src'] });
  }
})();
