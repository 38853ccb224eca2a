// Limpieza de las páginas de embed: frena las ventanas emergentes y quita las capas puestas sobre el
// reproductor para atrapar clics. Puede inyectarse más de una vez en la misma página.
(function () {
  if (window.__cyreniaLimpieza) return;
  window.__cyreniaLimpieza = true;

  // Las ventanas emergentes y las que se abren detrás usan window.open: no se abre ninguna
  try {
    Object.defineProperty(window, 'open', { value: function () { return null; }, writable: false, configurable: false });
  } catch (e) {
    window.open = function () { return null; };
  }

  // Una capa que tapa el video: fija o absoluta, cubre gran parte de la pantalla y no muestra nada propio
  function esCapa(el) {
    if (el.querySelector('video, iframe, img, canvas, svg, button, input')) return false;
    if ((el.textContent || '').trim() !== '') return false;
    var estilo = getComputedStyle(el);
    if (estilo.position !== 'fixed' && estilo.position !== 'absolute') return false;
    var r = el.getBoundingClientRect();
    return r.width >= innerWidth * 0.5 && r.height >= innerHeight * 0.5;
  }

  function limpiar() {
    var candidatos = document.querySelectorAll('div, a, span, ins');
    for (var i = 0; i < candidatos.length; i++) {
      if (candidatos[i].isConnected && esCapa(candidatos[i])) candidatos[i].remove();
    }
  }

  document.addEventListener('DOMContentLoaded', limpiar);
  setInterval(limpiar, 1000);
})();
